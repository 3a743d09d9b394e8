/*
 * Static helpers used across the app: screen measurements taken from the main activity's display
 * metrics and config values, toasts posted to the UI thread, typed access to one private
 * SharedPreferences file, XML and JSON parsing, reflection-based field filling, number and time
 * formatting, and intents for sharing, feedback, rating and external viewers. Many methods call
 * MainActivity.getInstance() and need it to return a live activity. Sharing or favouriting a track
 * with no id goes through searchData, which starts a background HTTP request whose
 * VideoSearchCallback finishes the action later. The static _httpGetFile holds the most recent
 * search request.
 */
package unnamed;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.cytefen.freemusic.MainActivity;
import com.cytefen.freemusic.R;
import com.cytefen.freemusic.main.LoadingPlayerView;
import com.cytefen.freemusic.main.LoadingView;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.Normalizer;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class AppUtils {
	/**
	 * Marks an array step in getPropValue paths: "array:2" picks index 2 of the current JSONArray.
	 */
	private static final String ARRAYLABEL = "array:";
	/**
	 * Each searchData call overwrites this reference with its newly started request thread.
	 */
	static HttpRequestThread _httpGetFile;

	/**
	 * These constants hold resource ids copied from R, not resolved values, so each must still go
	 * through Resources or a styled attribute lookup.
	 */
	public static final int cpbStyle = R.attr.cpbStyle;
	public static final int cpb_color = R.attr.cpb_color;
	public static final int cpb_colors = R.attr.cpb_colors;
	public static final int cpb_default_color = R.color.cpb_default_color;
	public static final int cpb_default_max_sweep_angle = R.integer.cpb_default_max_sweep_angle;
	public static final int cpb_default_min_sweep_angle = R.integer.cpb_default_min_sweep_angle;
	public static final int cpb_default_rotation_speed = R.string.cpb_default_rotation_speed;
	public static final int cpb_default_stroke_width = R.dimen.cpb_default_stroke_width;
	public static final int cpb_default_sweep_speed = R.string.cpb_default_sweep_speed;
	public static final int cpb_max_sweep_angle = R.attr.cpb_max_sweep_angle;
	public static final int cpb_min_sweep_angle = R.attr.cpb_min_sweep_angle;
	public static final int cpb_rotation_speed = R.attr.cpb_rotation_speed;
	public static final int cpb_stroke_width = R.attr.cpb_stroke_width;
	public static final int cpb_sweep_speed = R.attr.cpb_sweep_speed;

	/**
	 * runOnUiThread lets worker threads, such as HTTP callbacks, call this, because a Toast must
	 * be created on a thread with a Looper.
	 */
	public static void showMessageToast(String text) {
		MainActivity.getInstance().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(MainActivity.getInstance(), text, Toast.LENGTH_SHORT).show();
			}
		});
	}
	public static void showLongMessageToast(String text){
		MainActivity.getInstance().runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				Toast.makeText(MainActivity.getInstance(), text, Toast.LENGTH_LONG).show();				
			}
		});
	}
	/**
	 * The string resource is resolved inside the runnable, on the UI thread, when the toast is
	 * built.
	 */
	public static void showMessageToast(int resourceId) {
		MainActivity.getInstance().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(MainActivity.getInstance(), MainActivity.getInstance().getString(resourceId), Toast.LENGTH_SHORT).show();
			}
		});
	}
	
	/**
	 * Whitespace-only text also counts as empty: null and "  " both return true, while " a "
	 * returns false.
	 */
	public static boolean isNullOrEmpty(String source) {
		return source == null || source.trim().equals("");
	}
	
	/**
	 * Reads the default display's current metrics, so the value swaps with height when the device
	 * rotates.
	 */
	public static int getScreenWidth() {
		DisplayMetrics dm = new DisplayMetrics();
		MainActivity.getInstance().getWindowManager().getDefaultDisplay().getMetrics(dm);

		return dm.widthPixels;
	}
	
	
	/**
	 * Fallback miniplayer size in dp, converted to pixels whenever the config cannot be read.
	 */
	public static final int MINIPLAYER_WIDTH = 213;
	public static final int MINIPLAYER_HEIGHT = 120;

	/**
	 * When the config's dimensionType is "dip", the configured width is treated as dp and
	 * converted; otherwise it is used as raw pixels. Any failure, such as a null config or
	 * dimensionType, falls back to 213 dp, which is 426 px at density 2.0.
	 */
	public static final int getMiniplayerWidth()
	{
		try{
			return (AppManager.getConfig().dimensionType.equals("dip") ? AppUtils.pointToPixels(AppManager.getConfig().miniplayerWidth) : AppManager.getConfig().miniplayerWidth);
		}catch(Throwable e)
		{
			e.printStackTrace();
		}
		return AppUtils.pointToPixels(MINIPLAYER_WIDTH);
	}
	/**
	 * Same rule as the width: the configured value is dp when dimensionType is "dip", otherwise
	 * pixels, with 120 dp as the fallback on any error.
	 */
	public static final int getMiniplayerHeight()
	{
		try{
			return (AppManager.getConfig().dimensionType.equals("dip") ? AppUtils.pointToPixels(AppManager.getConfig().miniplayerHeight) : AppManager.getConfig().miniplayerHeight);
		}catch(Throwable e)
		{
			e.printStackTrace();
		}
		return AppUtils.pointToPixels(MINIPLAYER_HEIGHT);
	}
	/**
	 * Shorter screen side whatever the orientation: 1080x1920 and 1920x1080 both give 1080.
	 */
	public static int getScreenSmallerSize() {
		DisplayMetrics dm = new DisplayMetrics();
		MainActivity.getInstance().getWindowManager().getDefaultDisplay().getMetrics(dm);
		return dm.widthPixels < dm.heightPixels ? dm.widthPixels : dm.heightPixels;
	}
	
	/**
	 * Longer screen side whatever the orientation: 1080x1920 gives 1920.
	 */
	public static int getScreenHigherSize() {
		DisplayMetrics dm = new DisplayMetrics();
		MainActivity.getInstance().getWindowManager().getDefaultDisplay().getMetrics(dm);
		
		return dm.widthPixels > dm.heightPixels ? dm.widthPixels : dm.heightPixels;
	}
	
	/**
	 * Returns the same value as getScreenSmallerSize: the short side in either orientation.
	 */
	public static int getScreenWidthSmall() {
		DisplayMetrics dm = new DisplayMetrics();
		MainActivity.getInstance().getWindowManager().getDefaultDisplay().getMetrics(dm);
		
		return dm.widthPixels > dm.heightPixels ? dm.heightPixels : dm.widthPixels;
	}
	
	public static int getScreenHeight() {
		DisplayMetrics dm = new DisplayMetrics();
		MainActivity.getInstance().getWindowManager().getDefaultDisplay().getMetrics(dm);
		
		return dm.heightPixels;
	}
	
	/**
	 * In landscape the full display height is returned; in portrait the status bar height is
	 * subtracted from it.
	 */
	public static int getScreenHeightForPlayer() {
		int orientation = MainActivity.getInstance().getResources().getConfiguration().orientation;
		boolean isLandscape = orientation == Configuration.ORIENTATION_LANDSCAPE;
		
		DisplayMetrics dm = new DisplayMetrics();
		MainActivity.getInstance().getWindowManager().getDefaultDisplay().getMetrics(dm);
		
		if (isLandscape) {			
			return dm.heightPixels;
		}
		
		return dm.heightPixels - getStatusBarHeight();
	}
	
	/**
	 * Looks up the platform dimen "status_bar_height" by name and returns 0 when no such resource
	 * exists.
	 */
	public static int getStatusBarHeight() { 
		int result = 0;
		int resourceId = MainActivity.getInstance().getResources().getIdentifier("status_bar_height", "dimen", "android");
		if (resourceId > 0) {
			result = MainActivity.getInstance().getResources().getDimensionPixelSize(resourceId);
		} 
		return result;
	} 
	
	/**
	 * Tile width: the short screen side less a 12 dp margin, split into the fewest columns whose
	 * width is at most maxArtistWidthNew dp. Example at density 3 with a 1080 px short side and a
	 * 150 dp (450 px) limit: 1044/1 and 1044/2 are above 450, 1044/3 = 348, so each tile is 348
	 * px.
	 */
	public static int getArtistWidth() {
		DisplayMetrics dm = new DisplayMetrics();
		MainActivity.getInstance().getWindowManager().getDefaultDisplay().getMetrics(dm);
		
		int height = dm.heightPixels > dm.widthPixels ? dm.widthPixels : dm.heightPixels;
		height = height - AppUtils.pointToPixels(12);
		int columns = 1;		
		
		while ((float)(height / columns) > pointToPixels(AppManager.getConfig().maxArtistWidthNew)) {
			columns++;
		}
		
		// At least two columns are used even when a single tile would already fit under the limit.
		if (columns == 1) {
			columns = 2;
		}
		
		return height / columns;
	}
	
	/**
	 * Same column search as getArtistWidth, but limited by maxAlbumWidthNew.
	 */
	public static int getAlbumWidth() {
		DisplayMetrics dm = new DisplayMetrics();
		MainActivity.getInstance().getWindowManager().getDefaultDisplay().getMetrics(dm);
		
		int height = dm.heightPixels > dm.widthPixels ? dm.widthPixels : dm.heightPixels;
		height = height - AppUtils.pointToPixels(12);
		int columns = 1;		
		
		while ((float)(height / columns) > pointToPixels(AppManager.getConfig().maxAlbumWidthNew)) {
			columns++;
		}
		
		if (columns == 1) {
			columns = 2;
		}
		
		return height / columns;
	}
	
	/**
	 * 16:9 height taken from the current screen width: 1080 px wide gives 1080*360/640 = 607 px
	 * after integer division.
	 */
	public static int getPlayerHeightPortrait() {				
		return getScreenWidth() * 360 / 640;
	}
	
	/**
	 * The 16:9 area from getPlayerHeightPortrait plus an extra 44 dp strip.
	 */
	public static int getPlayerHeightPortraitFull() {				
		return pointToPixels(44) + getScreenWidth() * 360 / 640;
	}
	
	/**
	 * Converts dp, not typographic points, to pixels, truncated toward zero: 12 dp at density 2.75
	 * gives 33 px.
	 */
	public static int pointToPixels(float point) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, point, 
				MainActivity.getInstance().getResources().getDisplayMetrics());
	}

	/**
	 * getBytes encodes the text with the platform default charset before parsing; normalize()
	 * merges adjacent text nodes so getTextContent reads whole values.
	 */
	public static Document parseDocument(String xmlText) throws ParserConfigurationException, SAXException, IOException {
		ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(xmlText.getBytes());
		DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
		DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
		Document document = documentBuilder.parse(byteArrayInputStream);
		document.getDocumentElement().normalize();
		
		return document;
	}
	
	/**
	 * Parses the raw bytes, so the XML parser picks the encoding from the byte stream or its XML
	 * declaration.
	 */
	public static Document parseDocument(byte[] xmlBytes) throws ParserConfigurationException, SAXException, IOException {
		ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(xmlBytes);
		DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
		DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
		Document document = documentBuilder.parse(byteArrayInputStream);
		document.getDocumentElement().normalize();
		
		return document;
	}
	
	/**
	 * Returns 0 for null, non-numeric or out-of-range text: "42" gives 42, while "4.2" and "" give
	 * 0.
	 */
	public static int parseInt(String text) {
		int result = 0;
		try {
			result = Integer.parseInt(text);
		}
		catch(Throwable ex) {}
		
		return result;
	}
	
	/**
	 * 0 and 1 take the singular: 1 gives "1 view", 0 gives "0 view", 2500 gives "2,500 views". If
	 * formatting throws, the raw double text is returned instead.
	 */
	public static String getDisplayViews(double totalViews) {
		try {
			return AppUtils.formatNumber(totalViews)+(totalViews > 1 ? " views" : " view");
		}
		catch(Throwable ex) {
			ex.printStackTrace();
		}
		
		return Double.toString(totalViews);
	}
	
	public static String getDisplayLikes(double numLikes) {
		return AppUtils.formatNumber(numLikes)+(numLikes > 1 ? " likes" : " like");
	}

	public static String getDisplayDislikes(double numDislikes) {
		return AppUtils.formatNumber(numDislikes)+(numDislikes > 1 ? " dislikes" : " dislike");
	}
	
	/**
	 * Groups digits in threes and keeps no fraction, rounding: 1234567.6 gives "1,234,568".
	 */
	public static String formatNumber(double num) {
		DecimalFormat decimalFormat = new DecimalFormat("###,###,###,###");
		return decimalFormat.format(num);
	}

	/**
	 * Minutes and seconds are padded, hours are not, and the hour part appears only when non-zero:
	 * 75 gives "01:15", 3725 gives "1:02:05".
	 */
	public static String getDisplayTime(int totalSeconds) {
		int hours   = (totalSeconds / 3600);		
		int minutes = (totalSeconds % 3600) / 60;		
		int seconds = totalSeconds % 60;
		
		if (hours == 0) {
			return String.format("%02d:%02d", minutes, seconds);
		}
		
		return String.format("%d:%02d:%02d", hours, minutes, seconds);
	}
	
	/**
	 * Replaces any existing params with plain ViewGroup.LayoutParams, so margins or
	 * parent-specific settings are dropped.
	 */
	public static void setFullScreen(View view) {
		LayoutParams params;
		params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);		
		view.setLayoutParams(params);
	}
	
	/**
	 * A View may have only one parent and addView throws otherwise, so the view is detached from
	 * its old parent first. Passing null creates a new one. The caller must keep the returned
	 * instance to hide it later.
	 */
	public static LoadingView showBusyAnimation(ViewGroup layout, LoadingView busyAnimation) {
		if (busyAnimation == null) {
			busyAnimation = new LoadingView(MainActivity.getInstance());
		}

		ViewGroup viewGroup  = (ViewGroup) busyAnimation.getParent();
		if (viewGroup != null) {
			viewGroup.removeView(busyAnimation);
		}

		layout.addView(busyAnimation);
		busyAnimation.bringToFront();

		return busyAnimation;
	}

	/**
	 * Removes the view only from the given layout; if it was attached to another parent it stays
	 * there. Errors are logged, not thrown.
	 */
	public static void hideBusyAnimation(ViewGroup layout, LoadingView busyAnimation) {
		if (busyAnimation != null) {
			try {
				layout.removeView(busyAnimation);
			} catch (Throwable ex) {
				ex.printStackTrace();
			}
		}
	}
	/**
	 * Same reuse and detach rules as the LoadingView overload.
	 */
	public static LoadingPlayerView showBusyAnimation(ViewGroup layout, LoadingPlayerView busyAnimation) {
		if (busyAnimation == null) {
			busyAnimation = new LoadingPlayerView(MainActivity.getInstance());
		}

		ViewGroup viewGroup  = (ViewGroup) busyAnimation.getParent();
		if (viewGroup != null) {
			viewGroup.removeView(busyAnimation);
		}

		layout.addView(busyAnimation);
		busyAnimation.bringToFront();

		return busyAnimation;
	}

	public static void hideBusyAnimation(ViewGroup layout, LoadingPlayerView busyAnimation) {
		if (busyAnimation != null) {
			try {
				layout.removeView(busyAnimation);
			} catch (Throwable ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Only primitive class objects such as Integer.TYPE are converted; Integer.class and any other
	 * class get the string back unchanged. A malformed number throws NumberFormatException, and
	 * any text other than "true" in any case becomes false for booleans.
	 */
	public static Object toObject( Class clazz, String value ) 
	{

        if( Boolean.TYPE == clazz ) return Boolean.parseBoolean( value );

        if( Byte.TYPE == clazz ) return Byte.parseByte( value );

        if( Short.TYPE == clazz ) return Short.parseShort( value );

        if( Integer.TYPE == clazz ) return Integer.parseInt( value );

        if( Long.TYPE == clazz ) return Long.parseLong( value );

        if( Float.TYPE == clazz ) return Float.parseFloat( value );

        if( Double.TYPE == clazz ) return Double.parseDouble( value );

        return value;
   }
	/**
	 * Uses the default identity transformer, so output settings such as the XML declaration and
	 * indentation follow the platform defaults.
	 */
	public static String serializeDocument(Document doc) throws TransformerFactoryConfigurationError, TransformerException 
	{
		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		StringWriter strWriter = new StringWriter();
		transformer.transform(new DOMSource(doc),new StreamResult(strWriter));
		
		return strWriter.toString();
		
	}
	
	/**
	 * Joins parts with "/" without trimming existing slashes: ("a/", "b") gives "a//b", and no
	 * arguments give "".
	 */
	public static String combinePaths(String... path) {
		String result = "";
		for(int i =0;i< path.length;i++)
		{
			result += path[i];
			if(i < path.length - 1)
			{
				result+="/";
			}
		}
		return result;
	}
	
	/**
	 * Inflated without a parent, so the XML root's layout params apply only once it is added
	 * somewhere. The layout must contain a TextView with id text_view.
	 */
	public static View createNoItem(Activity activity, String message){
		LayoutInflater layoutInflater=activity.getLayoutInflater();
        ViewGroup textLayout = (ViewGroup) layoutInflater.inflate(R.layout.no_item_view, null);
        TextView text = (TextView) textLayout.findViewById(R.id.text_view);
        text.setText(message);
        return textLayout;
	}
	
	/**
	 * Reads from the AppConstants.APPLICATIONPREF file, and any error returns defaultValue.
	 */
	public static long getSharedPrefLongValue(String key, long defaultValue)
	{
		long rt = defaultValue;
		try{
			SharedPreferences sharedPref = MainActivity.getInstance().getSharedPreferences(AppConstants.APPLICATIONPREF, android.content.Context.MODE_PRIVATE);
			rt = sharedPref.getLong(key, defaultValue);
		}catch(Throwable e){
			e.printStackTrace();
		}
		return rt;
	}

	/**
	 * Unlike the long and boolean readers, nothing is caught here, so a key stored with another
	 * type throws ClassCastException to the caller.
	 */
	public static int getSharedPrefValue(String key, int defaultValue) {
		SharedPreferences sharedPref = MainActivity.getInstance().getSharedPreferences(AppConstants.APPLICATIONPREF, android.content.Context.MODE_PRIVATE);
		return sharedPref.getInt(key, defaultValue);
	}
	
	public static boolean getSharedPrefValue(String key, boolean defaultValue)
	{
		boolean rt = defaultValue;
		try{
			SharedPreferences sharedPref = MainActivity.getInstance().getSharedPreferences(AppConstants.APPLICATIONPREF, android.content.Context.MODE_PRIVATE);
			rt = sharedPref.getBoolean(key, defaultValue);
		}catch(Throwable e){
			e.printStackTrace();
		}
		return rt;
	}
	
	public static String getSharedPrefValue(String key, String defaultValue) {
		SharedPreferences sharedPref = MainActivity.getInstance().getSharedPreferences(AppConstants.APPLICATIONPREF, android.content.Context.MODE_PRIVATE);
		return sharedPref.getString(key, defaultValue);
	}
	
	/**
	 * commit() writes synchronously and blocks the calling thread until the value is stored.
	 */
	public static void saveSharedPref(String key, int value) {
		SharedPreferences sharedPref = MainActivity.getInstance().getSharedPreferences(AppConstants.APPLICATIONPREF, android.content.Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putInt(key, value);
		editor.commit();
	}
	
	public static void saveSharedPref(String key, boolean value)
	{
		try{
			SharedPreferences sharedPref = MainActivity.getInstance().getSharedPreferences(AppConstants.APPLICATIONPREF, android.content.Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sharedPref.edit();
			editor.putBoolean(key, value);
			editor.commit();
		}catch(Throwable e){
			e.printStackTrace();
		}
	}
	
	public static void saveSharedPref(String key, String value) {
		SharedPreferences sharedPref = MainActivity.getInstance().getSharedPreferences(AppConstants.APPLICATIONPREF, android.content.Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putString(key, value);
		editor.commit();
	}
	
	/**
	 * Read-add-write on an int preference, clamped at zero: stored 3 with value -5 saves 0. Errors
	 * are logged.
	 */
	public static void increaseValue(String key, int value){
		try{
			int sum = getSharedPrefValue(key, 0) + value;
			if(sum < 0) sum = 0;
			saveSharedPref(key,sum);
		}catch(Throwable e){
			e.printStackTrace();
		}
		
	}
	public static void saveSharedPrefLong(String key, long milliseconds)
	{
		try{
			SharedPreferences sharedPref = MainActivity.getInstance().getSharedPreferences(AppConstants.APPLICATIONPREF, android.content.Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sharedPref.edit();
			editor.putLong(key, milliseconds);
			editor.commit();
		}catch(Throwable e){
			e.printStackTrace();
		}
	}
	/**
	 * Form encoding turns spaces into "+" rather than "%20"; on failure the input is returned
	 * unchanged.
	 */
	public static String encodeUrl(String url) {
		try {
            url = URLEncoder.encode(url, "UTF-8");
		} catch (Throwable e) {
			e.printStackTrace();
		}    
		
		return url;
	}
	
	/**
	 * Slashes become "-", and "&", "'" and spaces are percent-encoded: "Rock/Pop & Roll" gives
	 * "Rock-Pop%20%26%20Roll". Null stays null.
	 */
	public static String encodeGenreName(String value) {
		try {
			value = value.replaceAll("[\\/]", "-").replace("&", "%26").replace("'", "%27").replace(" ", "%20");
		}
		catch(Throwable ex) {}
		
		return value;
	}
	
	/**
	 * The literal word "newline" in the configured text becomes a line break, and the chooser is
	 * titled with the app name.
	 */
	public static void inviteFriends() {
		try {
			Intent share = new Intent(Intent.ACTION_SEND);
			String sbj = AppManager.getConfig().inviteSubject;
			String content = AppManager.getConfig().inviteContent;
			content = content.replace("newline", "\n");
			
			share.setType("text/plain");
			share.putExtra(Intent.EXTRA_SUBJECT, sbj);
			share.putExtra(Intent.EXTRA_TEXT, content);
			
			MainActivity.getInstance().startActivity(Intent.createChooser(share, MainActivity.getInstance().getString(R.string.app_name)));
		}
		catch(Throwable ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * A track with no id is looked up first, and the background callback shares the first result;
	 * otherwise its id is shared at once.
	 */
	public static void shareVideo(Track videoInfo) {
		try {
			if (AppUtils.isNullOrEmpty(videoInfo.id)) {
				searchData(videoInfo, AppConstants.ShareAction.Share);
			}
			else {
				AppUtils.shareVideo(videoInfo.id);
			}
		}
		catch(Throwable ex) {
			ex.printStackTrace();
		}
	}
	/**
	 * Same dispatch as sharing; on the search path the callback writes the found id into this
	 * Track before adding it.
	 */
	public static void addVideoToFavourite(Track videoInfo) {
		try {
			if (AppUtils.isNullOrEmpty(videoInfo.id)) {
				searchData(videoInfo, AppConstants.ShareAction.AddToFavourite);
			}
			else {
				MainActivity.getInstance().addVideoToFavourite(videoInfo);
			}
		}
		catch(Throwable ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * share_video_content is a format string whose one placeholder receives the video id.
	 */
	public static void shareVideo(String videoId) {
		try {
			Intent share = new Intent(Intent.ACTION_SEND);
			String sbj = AppUtils.getString(R.string.menu_item_share_video);
			String content = AppUtils.getString(R.string.share_video_content);
			content = String.format(content, videoId);
			
			share.setType("text/plain");
			share.putExtra(Intent.EXTRA_SUBJECT, sbj);
			share.putExtra(Intent.EXTRA_TEXT, content);
			
			MainActivity.getInstance().startActivity(Intent.createChooser(share, MainActivity.getInstance().getString(R.string.app_name)));
		}
		catch(Throwable ex) {
			ex.printStackTrace();
		}
	}
	/**
	 * The query is the artist plus the title with its first "(...)" and "[...]" groups removed,
	 * URL-encoded into the config URL's first placeholder, while the second gets "". The busy
	 * animation shown here is hidden by the callback on Done or NetworkError.
	 */
	private static void searchData(Track videoInfo, AppConstants.ShareAction actionType){
		String url = String.format(AppManager.getConfig().youtubeSearchApiUrl,encodeUrl(videoInfo.artist+" "+standardTitle(videoInfo.iTunesTitle)), "");		
		ResultListener listener = new VideoSearchCallback(actionType, videoInfo);
		
		_httpGetFile = new HttpRequestThread(url, listener);
		_httpGetFile.start();
		
		MainActivity.getInstance().showBusyAnimation();
	}
	/**
	 * The message/rfc822 type makes the chooser offer email apps, and the recipient comes from
	 * AppManager's version info.
	 */
	public static void sendFeedback() {
		try {
			Intent emailIntent = new Intent(Intent.ACTION_SEND);
		    emailIntent.setType("message/rfc822");
		    emailIntent.putExtra(Intent.EXTRA_SUBJECT, MainActivity.getInstance().getString(R.string.feedback_subject));
		    emailIntent.putExtra(Intent.EXTRA_TEXT, "\n" + " write feedback here");
		    emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{AppManager.getVersion().supportEmail});
		    
		    MainActivity.getInstance().startActivity(Intent.createChooser(emailIntent, MainActivity.getInstance().getString(R.string.app_name)));  
		}
		catch(Throwable ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Appends the current millis as a t parameter, using "&" when a query exists: "a?x=1" becomes
	 * "a?x=1&t=<millis>", so every call gives a distinct URL.
	 */
	public static String buildUrlNoCache(String url) {
		try {
			String strTimeNum = Long.toString(System.currentTimeMillis());
			if (url.indexOf('?') != -1) {
				url = url+"&t="+strTimeNum;
			}
			else{
				url = url + "?t="+strTimeNum;
			}
		}
		catch(Throwable ex) {
			ex.printStackTrace();
		}
		
		return url;
	}
	
	/**
	 * Same as buildUrlNoCache, but the t value is the local yyyy-MM-dd date, so the URL stays the
	 * same within one day.
	 */
	public static String buildUrlNoCacheByDay(String url){
		try {
			String strTimeNum = AppUtils.getDisplayDate(new Date());
			if (url.indexOf('?') != -1) {
				url = url+"&t="+strTimeNum;
			}
			else{
				url = url + "?t="+strTimeNum;
			}
		}
		catch(Throwable ex) {
			ex.printStackTrace();
		}
		
		return url;
	}
	
	/**
	 * Starts the request thread and returns it; the result arrives later through downloadListener.
	 */
	public static HttpRequestThread download(String url, ResultListener downloadListener) {
		HttpRequestThread request = new HttpRequestThread(url, downloadListener);
		request.start();
		
		return request;
	}

	/**
	 * For each declared field, not inherited ones, reads the first descendant element with the
	 * field's name and converts its text with toObject. A missing element, a failed conversion or
	 * a refused field write returns null, but fields set before the failure stay set on the
	 * object.
	 */
	public static Object populateObject(Object ret, Element childNode) {
		try {
			Class objectClass = ret.getClass();
			Field[] fields = objectClass.getDeclaredFields();
			for (Field field : fields) {
				Class fieldClass = field.getType();
				NodeList elements = childNode.getElementsByTagName(field.getName());
				Element childElement = (Element)elements.item(0); 
				field.set(ret, AppUtils.toObject(fieldClass, childElement.getTextContent()));
			}
		}
		catch(Throwable ex) {
			ret = null;
		}
		
		return ret;
	}
	
	/**
	 * Parses value.toString(): Integer 5 gives 5, but Double 5.0 gives "5.0", which fails and
	 * returns defValue, as does null.
	 */
	public static int getInt(Object value, int defValue) {
		if (value != null) {
			try { 
				return Integer.parseInt(value.toString());
			}
			catch(Throwable ex) {}
		}
		
		return defValue;
	}
	
	/**
	 * Same as getInt(Object, int) with a default of 0; a null value is caught and also gives 0.
	 */
	public static int getInt(Object value) {
		try { 
			return Integer.parseInt(value.toString());
		}
		catch(Throwable ex) {}
		
		return 0;
	}
	
	/**
	 * Formats in the device's default time zone.
	 */
	public static String getDisplayDate(Date value) {
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
	
		return dateFormat.format(value);
	}
	
	/**
	 * Needs the focused view's window token; with no focused view nothing happens.
	 */
	public static void hideKeyboard() {
		try {
			View view = MainActivity.getInstance().getCurrentFocus();
			if (view != null) {
				InputMethodManager imm = (InputMethodManager) MainActivity.getInstance().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
			}
		}
		catch(Throwable ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Unparseable input is returned unchanged; the output uses month abbreviations in the default
	 * locale.
	 */
	public static String getDisplayDate(String dateStr) {
		DateFormat input = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");        
	    DateFormat output = new SimpleDateFormat("MMM-dd-yyyy HH:mm:ss");

	    try {
	    	Date date = input.parse(dateStr);
	    	dateStr = output.format(date);
	    }
	    catch(Throwable ex) {
	    	ex.printStackTrace();
	    }	    
	    
	    return dateStr;
	}
	public static void setSwipeStyle(SwipeRefreshLayout swipeLayout) {
		// Takes color resource ids, not color values.
		swipeLayout.setColorScheme(android.R.color.holo_blue_bright, 
	            android.R.color.holo_green_light, 
	            android.R.color.holo_orange_light, 
	            android.R.color.holo_red_light);
	}
	
	/**
	 * Returns "" when the id cannot be resolved.
	 */
	public static String getString(int id) {
		try {
			return MainActivity.getInstance().getString(id);
		}
		catch(Throwable ex) {
			ex.printStackTrace();
		}
		
		return "";
	}
	
	/**
	 * A null exception shows nothing; otherwise its message is appended to a fixed prefix.
	 */
	public static void showErrorMessage(Exception ex) {
		if (ex != null) {
			AppUtils.showMessageToast("An error occurred! " + ex.getMessage());
		}
	}
	/**
	 * Comma-joined ids in list order; an empty vector gives "".
	 */
	public static String getVideoIds(Vector<Track> listVideos) {
		String result = "";
		for (Track item : listVideos) {
			if (result == "") {
				result = item.id;
			}
			else {
				result += "," + item.id;
			}
		}
		
		return result;
	}
	
	public static void showRateApp() {
		
		    // Not wrapped in try: with no app to handle the market: URI, ActivityNotFoundException
		    // reaches the caller.
		    MainActivity.getInstance().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="+MainActivity.getInstance().getApplicationContext().getPackageName())));
		    
	}
	@SuppressWarnings("resource")
	public static String getDisplayTime(String dateStr)
	{
		// The 'Z' is matched as literal text, so the timestamp is read as a local clock time, and
		// the current time below is shifted to match it.
		SimpleDateFormat input = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");        

		String displayDate = "";
		Date date;
		try {
			date = input.parse(dateStr);
			Calendar calendar = Calendar.getInstance();
			// shift local time to UTC so it can be compared with the parsed date
			calendar.add(Calendar.MINUTE, calendar.getTime().getTimezoneOffset());
			
			long nowMillis = calendar.getTime().getTime();
			long dateMillis = date.getTime();
			long distanceInMilliseconds = nowMillis - dateMillis;
			// Each unit is truncated and a month counts as 30 days: 50 hours gives "2 days ago",
			// 400 days gives 13 months and so "1 year ago", and under one hour gives "0 hour ago".
			// ParseException leaves "".
			int hours = (int)(distanceInMilliseconds / DateUtils.HOUR_IN_MILLIS);
			if (hours < 24) {
				displayDate = String.format("%s %s ago",hours, hours > 1 ? "hours" : "hour");
			}
			else {				
				int days = hours / 24;
				if (days < 30) {
					displayDate = String.format("%s %s ago",days, days > 1 ? "days" : "day");
				}
				else {
					int months = days /30;
					if (months < 12) {
						displayDate = String.format("%s %s ago",months, months > 1 ? "months" : "month");
					}
					else {
						int years = months /12;
						displayDate = String.format("%s %s ago",years, years > 1 ? "years" : "year");
					}
				}
			}
			
			
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return displayDate;
		
	}
	/**
	 * Recycles row views by marking each inflated view with its layout id: a given view is reused
	 * only when its id matches the song or video layout this track needs, otherwise a fresh one is
	 * inflated.
	 */
	public static View getVideoView(View view, Track track,
			OnClickListener onclickFavMenu, AppConstants.ListType type,
			ImageLoader imageLoader) {
		int viewResId = R.layout.row_row_video;
		if(track.isITunesSong()){
			viewResId = R.layout.row_row_song;
		}
		LayoutInflater layoutInflater=MainActivity.getInstance().getLayoutInflater();
		if (view == null) {
			  view = layoutInflater.inflate(viewResId, null);
			  view.setId(viewResId);
		} else {
			if (view.getId() != viewResId) {
				view = layoutInflater.inflate(viewResId, null);
				view.setId(viewResId);
			}
		}
		TextView textViewTitle = (TextView) view.findViewById(R.id.text_view_title);
		// The title is the iTunesTitle if present, else the title, uppercased, else blank.
		if(!AppUtils.isNullOrEmpty(track.iTunesTitle)) textViewTitle.setText(track.iTunesTitle.toUpperCase());
		else if(!AppUtils.isNullOrEmpty(track.title)) textViewTitle.setText(track.title.toUpperCase());
		else textViewTitle.setText("");
		ImageView thumb = (ImageView) view.findViewById(R.id.image_view_thumb);
		// For remote thumbnails the tag holds the URL, so a recycled row that already shows that
		// URL is not reloaded; the placeholder shows until loading ends. Local tracks clear the
		// tag so a later remote bind always reloads.
		boolean isLocalThumb = !AppUtils.isNullOrEmpty(track.filePath);
		if (!isLocalThumb) {
			if (thumb.getTag() == null || !thumb.getTag().toString().equalsIgnoreCase(track.thumbnailUrl)) {
				thumb.setTag(track.thumbnailUrl);
				thumb.setImageResource(R.drawable.thumb1);
				UrlImageLoader.getInstance().displayImage(track.thumbnailUrl, thumb);
			}
		}
		else {
			thumb.setTag(null);
			if (imageLoader != null) {
				imageLoader.displayImage(Integer.toString(track.resourceId), thumb, R.drawable.thumb);
			}
		}
		// Song rows show artist and genre; video rows show date, views, likes, duration and
		// author, hiding the statistics block when totalView is 0.
		if(track.isITunesSong()){
			((TextView) view.findViewById(R.id.text_view_artist)).setText(track.artist);
			((TextView) view.findViewById(R.id.text_view_genre)).setText(track.genre);
		}else{
			((TextView) view.findViewById(R.id.text_view_published_date)).setText(track.publishedDate);
			TextView textViewNumPlays = (TextView) view.findViewById(R.id.text_view_num_plays);
			textViewNumPlays.setText(AppUtils.getDisplayViews(track.totalView));
			View layoutStatistics = view.findViewById(R.id.layout_statistics);
			layoutStatistics.setVisibility(track.totalView == 0 ? View.GONE : View.VISIBLE );
			((TextView) view.findViewById(R.id.text_view_num_likes)).setText(AppUtils.getDisplayLikes(track.numLikes));
			((TextView) view.findViewById(R.id.text_view_time)).setText(getDisplayTime((int) track.duration));
			((TextView) view.findViewById(R.id.text_view_author)).setText(track.authorName);
		}
		View imageViewAction = view.findViewById(R.id.image_view_action);
		View imageViewNext = view.findViewById(R.id.image_view_next);
		// The Track is stored as the tag so one shared listener can tell which row was tapped.
		imageViewAction.setTag(track);
		imageViewAction.setOnClickListener(onclickFavMenu);
		
		// The next arrow shows only when suggestions are enabled and the track has an iTunesId;
		// otherwise the action button shows instead.
		boolean enable = AppUtils.getSharedPrefValue(AppConstants.ENABLE_SUGGESTIONS, false);
		
		if (AppUtils.isNullOrEmpty(track.iTunesId) || !enable) {
			if (imageViewNext != null) {
				imageViewNext.setVisibility(View.GONE);
			}
			imageViewAction.setVisibility(View.VISIBLE);
		}
		else {
			if (imageViewNext != null) {
				imageViewNext.setVisibility(View.VISIBLE);
			}
			imageViewAction.setVisibility(View.GONE);
		}
		
		// Offline playlist rows with an id, when the version flag is set, show download status: an
		// existing video file marks the track cached at 100%, else AppManager supplies the status.
		if (AppManager.getVersion().becomeDL && !AppUtils.isNullOrEmpty(track.id) && type == AppConstants.ListType.OfflinePlaylist) {
			
			TextView textViewSize = (TextView) view.findViewById(R.id.text_view_download_status);
			
			String filePath = AppUtils.combinePaths(AppConstants.FOLDER_VIDEODATA, track.id, AppConstants.VIDEOFILE);
			
			textViewSize.setVisibility(View.VISIBLE);
			
			if (com.google.android.gms.internal.AppFiles.FileUtils.isFileExist(AppConstants.DIRECTORY_APP, filePath)) {				
				track.setPercent(100, AppConstants.DownloadStatus.Cached);
				textViewSize.setText(track.getDisplayDownloadStatus());
			}
			else {
				track._downloadStatus = AppManager.getDownloadStatus(track);
				textViewSize.setText(track.getDisplayDownloadStatus());
			}
			
			// Coloured by whether the status text contains the Cached enum name.
			if (textViewSize.getText().toString().contains(AppConstants.DownloadStatus.Cached.toString())) {
				textViewSize.setTextColor(Color.BLUE);
			}
			else {
				textViewSize.setTextColor(Color.BLACK);
			}		
		}
		return view;
	}
	/**
	 * Same format as getDisplayTime(int): 3725 gives "1:02:05".
	 */
	public static String  secondToStringWithTrim(int totalSeconds)
	{
		String strDuration;
		int hours   = (totalSeconds / 3600);		
		int minutes = (totalSeconds % 3600) / 60;		
		int seconds = totalSeconds % 60;
		
		if (hours == 0) {
			strDuration = String.format("%02d:%02d", minutes, seconds);
		}
		else {
			strDuration = String.format("%d:%02d:%02d", hours, minutes, seconds);
		}
		
		return strDuration;
	}
	
	/**
	 * Null-safe equality: two nulls are equal, and one null against a non-null is not.
	 */
	public static boolean isEquals(String str1, String str2)
	{
		if(str1 == null) return str2 == null;
		return  str2 == null ? false : str1.equals(str2);
	}
	/**
	 * Lowercases the name, then applies each key-to-val pair from the configured JSON array in
	 * order as plain substring replacements. On an error such as bad JSON, whatever was built so
	 * far is returned; a null name returns null.
	 */
	public static String standardArtistName(String name){
		String result = name;
		try{
			result = name.toLowerCase();
			JSONArray jsArray = new JSONArray(AppManager.getConfig().artistNamePairReplacements);
			for(int i = 0; i < jsArray.length(); i++){
				JSONObject jsItem = (JSONObject) jsArray.get(i);
				String key = jsItem.getString("key");
				String val = jsItem.getString("val");
				result = result.replace(key, val);
			}
			return result;
		}catch(Throwable e){
			e.printStackTrace();
		}
		return result;
		
	}
	/**
	 * Removes the first "(...)" group, then the first "[...]" group, dropping every copy of that
	 * exact text. A group starting at index 0 is kept. "Song (Live) [HD]" gives "Song  " with its
	 * spaces left.
	 */
	public static String standardTitle(String title)
	{
		String result = title;
		try{
			int start = title.indexOf('(');
			int end = title.indexOf(')');
			if(start > 0 && end > 0 && end > start)
			{
				result = title.replace(title.substring(start, end + 1), "");
			}
			start = result.indexOf('[');
			end = result.indexOf(']');
			if(start > 0 && end > 0 && end > start)
			{
				result = result.replace(result.substring(start, end + 1), "");
			}
			return result;
		}catch(Throwable e)
		{
			e.printStackTrace();
		}
		return result;
	}
	/**
	 * NFD splits accented letters into a base letter plus combining marks, which are then removed:
	 * "é" becomes "e".
	 */
	public static String stripAccents(String s) { 
	    s = java.text.Normalizer.normalize(s, Normalizer.Form.NFD); 
	    s = s.replaceAll("[\\p{InCombiningDiacriticalMarks}]", ""); 
	    return s; 
	}
	/**
	 * Same output format as getDisplayTime(int).
	 */
	public static String secondToString(int d){
		int hours = d / 3600;		
		int minutes = (d % 3600) / 60;		
		int seconds = d % 60;
		String strDuration = "";
		if (hours == 0) {
			strDuration = String.format("%02d:%02d", minutes, seconds);
		}
		else {
			strDuration = String.format("%d:%02d:%02d", hours, minutes, seconds);
		}
		
		return strDuration;
	}
	/**
	 * When useChrome is set, the given browser package is tried first, and on
	 * ActivityNotFoundException the intent is retried without a package so any handler can open
	 * it.
	 */
	public static void showAds(boolean useChrome, String url) {
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			if (useChrome) {
				intent.setPackage("com.android.chrome");
			}
			try {
				MainActivity.getInstance().startActivity(intent);
			}
			catch(ActivityNotFoundException ex) {
				// fall back to any browser when the preferred one is missing
				intent.setPackage(null);
				MainActivity.getInstance().startActivity(intent);
			}
		}
		catch(Throwable ex) {
			ex.printStackTrace();
		}
	}
	/**
	 * The config list has the form "name|minSdk;name|minSdk". A match needs Build.MANUFACTURER to
	 * contain the name, case-sensitive, and SDK_INT to be at least minSdk; a missing sdk counts as
	 * 0. An empty config string yields one empty name, which every manufacturer contains.
	 */
	public static boolean isSamsungFamily(){
		try{
			String deviceNames = AppManager.getConfig().samsungDeviceName;
			String[] entries = deviceNames.split("[;]");
			if(entries == null || entries.length == 0) entries = new String[]{"samsung|17"};
			for(int i =0;i< entries.length;i++){
				String deviceName = "";
				int sdkInt = 0;
				String[] parts = entries[i].split("[|]");
				if(parts != null && parts.length > 0){
					deviceName = parts[0];
					if(parts.length > 1) sdkInt = parseInt(parts[1]);
					String manufacturer = Build.MANUFACTURER;
					
				    if(manufacturer.indexOf(deviceName) >= 0 && Build.VERSION.SDK_INT >= sdkInt)
				    {
				        return true;
				    }
				}
			}
		    
		}catch(Throwable e)
		{
			e.printStackTrace();
		}
		return false;
	}
	/**
	 * Sorts in place by queueTime descending, so the largest queueTime comes first.
	 */
	public static void sort(List<DownloadItem> list){
		Collections.sort(list, new Comparator<DownloadItem>() {
			@Override
			public int compare(DownloadItem lhs, DownloadItem rhs) {
				if(lhs.queueTime > rhs.queueTime)
					return -1;
				if(lhs.queueTime == rhs.queueTime)
					return 0;
				return 1;				
			}
			
		});
	}
	/**
	 * Plain artist and iTunesTitle joined by a space, with no title cleanup or encoding.
	 */
	public static String getQuery(Track track){
		return track.artist + " " + track.iTunesTitle;
	}
	
	/**
	 * A missing key gives "" rather than throwing.
	 */
	public static String getString(JSONObject json, String name)
	{
		try{
			if(!json.has(name)) return "";
			return json.getString(name);
		}catch(Throwable e)
		{
			e.printStackTrace();
		}
		return "";
	}
	
	/**
	 * One day in milliseconds: 86,400,000.
	 */
	public static long getTimeOfADay()
	{
		return DateUtils.DAY_IN_MILLIS;
	}
	
	// Walks a comma-separated key path; "array:N" entries index into arrays.
	public static Object getPropValue(JSONObject obj, String path)
	{
		// Spaces are removed before splitting: "data, array:0, name" gives the steps data,
		// array:0, name.
		String[] params = path.replace(" ", "").split("[,]");
		Object val = obj;
		try{
			for(String param:params)
			{
				if(param.contains(ARRAYLABEL))
				{
					// An array step on a non-array value leaves the current value unchanged.
					if(val instanceof JSONArray)
					{
						val = ((JSONArray) val).get(getInt(param.replace(ARRAYLABEL, "") ,0));
					}
				}
				else
				{
					// A null value before a key step gives "". A missing key, a wrong type or an
					// out-of-range index lands in the catch and gives null.
					if(val == null)
					{
						return "";
					}
					val = ((JSONObject) val).get(param);
				}
			}
			return val;
		}catch(Throwable e)
		{
			val = null;
		}
		return val;
	}
	
	public static void playWithYoutube(String youtubeId) {
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse( "vnd.youtube:" + youtubeId));
			// Checks for a handling app before starting, so a missing app gives a toast instead of
			// an exception; in-app playback is paused after launching.
			List<ResolveInfo> list = MainActivity.getInstance().getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
			if (list.size() == 0) {
				AppUtils.showMessageToast(R.string.error_occured_for_enabling_youtube);
			}
			else {
				MainActivity.getInstance().startActivity(intent);
				MainActivity.getInstance().pauseVideo();
			}
		}
		catch(Throwable ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Opens the system app-details settings screen for that package.
	 */
	public static void enableYoutubeApp() {
		try {
			Intent intent = new Intent();
			intent.setAction( android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
			Uri uri = Uri.fromParts( "package", "com.google.android.youtube", null);
			intent.setData(uri);
			MainActivity.getInstance().startActivity(intent);
		}
		catch(Throwable ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Serializes the element's subtree; any error gives "".
	 */
	public static String toString(Element element) {
		String resultStr = "";
		try {
			TransformerFactory tf = TransformerFactory.newInstance();
			Transformer transformer = tf.newTransformer();
			DOMSource source = new DOMSource(element);
			StreamResult result = new StreamResult(new StringWriter());
			transformer.transform(source, result);
			resultStr = result.getWriter().toString();
		}
		catch(Throwable ex) {
			ex.printStackTrace();
		}
		
		return resultStr;
	}
	
	/**
	 * Everything before the last "/": "music/album/cover.jpg" gives "music/album", and text
	 * without a slash gives "".
	 */
	public static String getFolderPath(String artwork) {
		try {
			for (int i = artwork.length() - 1; i >= 0; i--) {
				if (artwork.charAt(i) == '/') {
					return artwork.substring(0, i);
				}
			}
		}
		catch(Throwable ex) {
			ex.printStackTrace();
		}
		
		return "";
	}
	
	/**
	 * Text after the last "/" that is not preceded by another "/": "a/b/c.jpg" gives "c.jpg", and
	 * "a/b//c" gives "/c".
	 */
	public static String getFolderName(String artwork) {
		try {
			for (int i = artwork.length() - 1; i >= 0; i--) {
				if (artwork.charAt(i) == '/' & (i == 0 || artwork.charAt(i - 1) != '/')) {
					return artwork.substring(i + 1);
				}
			}
		}
		catch(Throwable ex) {
			ex.printStackTrace();
		}
		
		return "";
	}

}
