/*
 * Resolves a playable media address for a video by loading its page in a hidden WebView, running a
 * parsing script read from app storage, and reading the result back through a JavaScript alert.
 * Control runs loadVideoMp4URL, then showWebView, then the page client's first onPageFinished,
 * which injects the script and swaps in a second pair of clients. Those clients call getVideoUrl
 * and hand the alert text to processVideoLinks, which picks a quality and reports to the
 * PlayerYoutubeView. A single timer covers every wait. The shared flag mIsExited silences all late
 * callbacks once exit is called or a captcha page appears.
 */
package unnamed;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.cytefen.freemusic.MainActivity;
import com.cytefen.freemusic.R;
import com.cytefen.freemusic.main.PlayerYoutubeView;

import java.io.IOException;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

final public class VideoUrlLoader{
	final static int NET_GETTING_JAVASCRIPT_FILE = 1;
	final static String CAN_NOT_PLAY = "Can not play the video";

	private PlayerYoutubeView mPlayingVideoView;
	private String mLoadingVideoId;	
	private HttpRequestThread mHttpScriptLoader;
	private WebView mWebScriptor;
	
	/**
	 * Set by exit and by a captcha page, and cleared only after the captcha is confirmed; while
	 * true, errors, timeouts and results are dropped.
	 */
	boolean mIsExited = false;
	
	
	public VideoUrlLoader(PlayerYoutubeView playingVideoView){
		mPlayingVideoView = playingVideoView;
	}
	
	/**
	 * Stops any page load in progress and marks the loader as exited, so callbacks still queued on
	 * the WebView return without reporting anything.
	 */
	public final void exit(){
		mIsExited = true;
		if(_webView != null){
			_webView.stopLoading();
		}
	}
	public final void loadVideoMp4URL(String videoId) {	
		try {			
			this.mLoadingVideoId = videoId;
			this.mPlayingVideoView.showBusyAnimation();			
			// Runs only when nothing is playing or the requested id is the current track;
			// otherwise the busy animation is shown but no page is loaded.
			if(this.mPlayingVideoView.isPlaying() == false || this.mLoadingVideoId.equals(AppManager.mPlayingListInfo.currentVideoInfo.id)){
				// The configured link is a format pattern, and the video id fills its placeholder.
				String youTubeUrl = String.format(AppManager.getConfig().youtubeLink, videoId);
				this.showWebView(youTubeUrl);
			}			
		} 
		catch (Throwable e) {	
			e.printStackTrace();
		} 
	}
	/**
	 * Guards the first page client so the script is injected once per load, even if the page
	 * reports finishing more than once.
	 */
	boolean isPageFinished = false;
	boolean isCancelDialog = false;
	
	final String getJavaScriptCode(){
		String script = "";
		script = com.google.android.gms.internal.AppFiles.FileUtils.readFileAsString(AppConstants.DIRECTORY_APP, AppConstants.FILE_PARSE_VIDEO_CODE);
		if(script == null)
			script = "";
		// A script shorter than 512 characters, or a missing file, yields an empty string instead
		// of a javascript: URL.
		if(script != null && script.length() >= 512)
			script = "javascript:" + script;
		else
			script = "";
		return script;
	}
	private WebView _webView;
	private void showWebView(String fullURL){
		// Drops any previous WebView first, so a second request never leaves two pages reporting
		// to the same player.
		cleanWebView();
		this._webView = new WebView(MainActivity.getInstance());
		this._webView.getSettings().setJavaScriptEnabled(true);
				
		isPageFinished = false;
		WebViewClient pageClient = new WebViewClient() {
	    	@Override
	    	public void onPageStarted(final WebView view, String url, Bitmap favicon){	 
				try
				{
					// A captcha page sets the exited flag so the timeout and the later page
					// callbacks stay silent while the user solves it in a dialog.
					if(url.toLowerCase().contains(AppManager.getConfig().captcha)) {
						mIsExited = true;
						showConfirmCaptcha(url);
					}				
				}
				catch(Throwable ex)
				{
					ex.printStackTrace();
				}				
	    	}
	        
	    @Override
	    public void onReceivedError(WebView view, int errorCode,	String description, String failingUrl) {
	    	// The WebView is torn down before reporting, so its onPageFinished returns early
	    	// because _webView is null.
	    	cleanWebView();
	    	if(mIsExited == false){	 	 
	    		if(mPlayingVideoView != null){
	    			mPlayingVideoView.onVideoMp4URLFailed(mLoadingVideoId, "Network error.", ResultListener.ResultCode.NetworkError);	
	            }
	            super.onReceivedError(view, errorCode, description, failingUrl);
	    	}
	    }
			
		public void onPageFinished(final WebView view, String url){			
			if(MainActivity.getInstance() == null) 
				return;
			if(_webView == null || mIsExited == true)
				return;
		
			// After the first pass the clients are replaced, so this check covers repeat calls
			// only until the swap below.
			if(isPageFinished) return;
		    
			isPageFinished = true;
			String jscode = getJavaScriptCode();
			_webView.loadUrl(jscode);
		
			_webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
			// The script reports back only through alert(), so the alert text carries either a
			// status word or the JSON list of media addresses.
			WebChromeClient jscWebChromeClient = new WebChromeClient() {
				@Override
				public boolean onJsAlert(WebView view, String url, String message, JsResult result) {	
					// The WebView is released before the message is handled, so each load yields
					// at most one alert; clearing _isWaiting stops the pending timeout from also
					// reporting an error.
					cleanWebView();
					_isWaiting = false;
					if(message == null)
					{
						taskProcessVideoLinks(null);
						result.confirm();
					}
					else if(message.equals("inappropriate")) //needs confirm age
					{
						try {CookieManager.getInstance().removeAllCookie();} catch (Throwable e) {e.printStackTrace();}
			    		// Starts false so that closing the dialog by Cancel, back or outside tap
			    		// counts as a refusal.
			    		isCancelDialog = false;
						AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.getInstance(), AlertDialog.THEME_HOLO_LIGHT);
				        builder.setTitle("Confirmation");						
				        builder.setMessage("This video may be inappropriate for some users, please sign in to confirm age?");
				        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Set before the dialog closes itself, so the dismiss listener
								// below does not also report a failure.
								isCancelDialog = true;
								showConfirmAge();
							}
						});
				        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {						
				        	@Override
				        	public void onClick(DialogInterface dialog, int which) {
				        		dialog.dismiss();							
				        	}
				        });			        
				        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {							
				        	@Override
				        	public void onDismiss(DialogInterface dialog) {
				        		// An empty message reaches the empty-message branch of
				        		// processVideoLinks, which reports the video as removed and skips
				        		// to the next track.
				        		if(!isCancelDialog)
				        			taskProcessVideoLinks("");								
				        	}
				        });
				        builder.show();
						result.confirm();	
					}
					else if(message.equals("require_captcha"))
						                {
    					
						showConfirmCaptcha(url);	
						result.confirm();				
					}
					else
					{
						taskProcessVideoLinks(message);
						result.confirm();
					}
					return true;
				}
			};
			
			WebViewClient jscWebViewClient = new WebViewClient(){
				// Fires after the injected script's navigation finishes, asks the page for
				// getVideoUrl() through an alert, and restarts the timeout for that answer.
				public void onPageFinished(final WebView view, String url){	
					_isWaiting = false;
					_webView.loadUrl("javascript:alert(getVideoUrl());");				
					scheduleTimeout();	
				}
			};
			_webView.setWebChromeClient(jscWebChromeClient);
			_webView.setWebViewClient(jscWebViewClient);
			// Covers the case where the injected script never triggers a second page finish or an
			// alert.
			scheduleTimeout();			
	    	}
		};
		this._webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		this._webView.setWebViewClient(pageClient);
		_webView.loadUrl(fullURL);
	}

	
	/**
	 * True while an answer is awaited; the timer reports failure only if it is still true when it
	 * fires.
	 */
	private boolean _isWaiting;
	private Timer _timerForTimeOut;
    private TimerTask _taskForTimeOut;
    private void scheduleTimeout() {
    	try
    	{
    		_isWaiting = true;
    		// Cancels any earlier timer, so only one timeout is ever pending and a new wait
    		// restarts the full delay.
    		if( _timerForTimeOut != null){
    			_timerForTimeOut.cancel();
    			_timerForTimeOut = null;
    			_taskForTimeOut.cancel();
    			_taskForTimeOut = null;
    		}
	    	if( _timerForTimeOut == null){
	    		_timerForTimeOut = new Timer();
		        _taskForTimeOut = new TimerTask() {						
					@Override
					public void run() {			
						// Runs on the Timer's own thread, not the UI thread; it clears the shared
						// fields so the next scheduleTimeout starts fresh.
						if( _timerForTimeOut != null){
			    			_timerForTimeOut.cancel();
			    			_timerForTimeOut = null;
			    			_taskForTimeOut.cancel();
			    			_taskForTimeOut = null;
			    		}	
						
						if(mIsExited == false && _isWaiting == true){
				    		try {CookieManager.getInstance().removeAllCookie();} catch (Throwable e) {e.printStackTrace();}
				    		mPlayingVideoView.onVideoMp4URLFailed(mLoadingVideoId, "Network error.", ResultListener.ResultCode.NetworkError);
						}				
					}
				};
			// Timer.schedule takes a delay in milliseconds, so playerTimeOut is read as
			// milliseconds.
			_timerForTimeOut.schedule(_taskForTimeOut, AppManager.getConfig().playerTimeOut);
	    	}
    	}
    	catch(Throwable ex){ex.printStackTrace();}
	}
	
    /**
     * Disables scripts and detaches both clients before nulling the field, so a page still loading
     * cannot call back into this loader.
     */
    private void cleanWebView(){
    	try
    	{
    		 if(this._webView != null)
 	    	{
    			 synchronized (_webView){
    				 this._webView.getSettings().setJavaScriptEnabled(false);
 	    		 	this._webView.setWebChromeClient(null);
 	    		 	this._webView.setWebViewClient(null);
 	    		 	this._webView.clearCache(true);
 	    		 	this._webView.stopLoading();
 	    		 	this._webView = null;
     		 	}	    		 
 	    	}
    	}
    	catch(Throwable ex){ex.printStackTrace();}
    }
    
	/**
	 * Wraps processVideoLinks for callers on the UI thread so its checked and runtime exceptions
	 * are only logged.
	 */
	public final void taskProcessVideoLinks(final String message){
		try{
			processVideoLinks(message);
		 }
		 catch(Throwable ex){ex.printStackTrace();}
	}
	public final void processVideoLinks(final String message) throws IllegalArgumentException, SecurityException, IllegalStateException, IOException{			
		final Track current = AppManager.mPlayingListInfo.currentVideoInfo;
		// Rechecks the same condition as loadVideoMp4URL, so an answer for a stale id is dropped
		// once a different track is playing.
		if(this.mPlayingVideoView.isPlaying() == false || current.id.equals(this.mLoadingVideoId)){
			if(mIsExited){
				return;
			}
			if(message == null)
			{
				//auto chuyen sang tim link lyrics khi ket qua khong duoc tra ve
				if(!current.isLyricsSong && current.videoInfoLyrics!= null)
				{
					current.isLyricsSong = true;
					// Replays the current track with the lyrics flag set, so a second failure
					// reaches the else branch and does not loop.
					MainActivity.getInstance().play(AppManager.mPlayingListInfo.currentVideoInfo,AppManager.mPlayingListInfo.videoList, true);
				}
				else
				{
					this.mPlayingVideoView.onVideoMp4URLFailed(current.id, String.format(AppUtils.getString(R.string.video_removed), current.getTitle()), ResultListener.ResultCode.OtherError);
					this.mPlayingVideoView.doNext();
				}
				return;
			}
			
			mWebScriptor = null;
			String mediaUrl = null;
			if(message!=null && message.length()!=0)
			{					
				try
				{
					JSONArray jsMediaUrlList;
					jsMediaUrlList = new JSONArray(message);
					
					Dictionary<String, String> dict = new Hashtable<String, String>();
					// Keeps the first address seen for each quality; for example entries (q1,a),
					// (q1,b), (q2,c) give {q1:a, q2:c}.
					for(int i = 0; i < jsMediaUrlList.length(); i ++)
					{
						JSONObject obj = (JSONObject)jsMediaUrlList.get(i);
						String quality = obj.getString("quality");
						mediaUrl = obj.getString("url");					
						if(dict.get(quality) == null)
							dict.put(quality, mediaUrl);
					}
									
					String quality = AppManager.getQuality();				
					mediaUrl = null;					
					// Records whether the HD entry is present, whatever quality ends up chosen.
					boolean isHDExisted = dict.get(AppConstants.HD_QUALITY) != null;
					if(dict.get(quality) != null)
					{
						mediaUrl = dict.get(quality);
					}
					else
					{
						// If the preferred quality is missing, falls back to the default; if that
						// is missing too, mediaUrl stays null and the track is reported as
						// removed.
						quality = AppConstants.DEFAULT_QUALITY;
						mediaUrl = dict.get(quality);
					}
					
					if(mediaUrl != null)
					{
						// The quality map and the chosen address are stored on the player before
						// the success callback, which reads them from there.
						this.mPlayingVideoView.mQuality = quality;
						this.mPlayingVideoView.mMediaUrl = mediaUrl;
						this.mPlayingVideoView.mQualityUrlMapping = dict;
						this.mPlayingVideoView.mIsHDExisted = isHDExisted;
						if(this.mPlayingVideoView != null){
							this.mPlayingVideoView.onVideoMp4URLSuccess();
						}
					}		
					else
					{
						this.mPlayingVideoView.onVideoMp4URLFailed(current.id, String.format(AppUtils.getString(R.string.video_removed), current.getTitle()), ResultListener.ResultCode.OtherError);
						this.mPlayingVideoView.doNext();
					}
				}
				catch(Throwable ex){
					// Malformed JSON or an entry without a quality or url key lands here and is
					// treated like a removed video.
					ex.printStackTrace();
					this.mPlayingVideoView.onVideoMp4URLFailed(current.id, String.format(AppUtils.getString(R.string.video_removed), current.getTitle()), ResultListener.ResultCode.OtherError);
					this.mPlayingVideoView.doNext();
				}
			}
			else
			{
				this.mPlayingVideoView.onVideoMp4URLFailed(current.id, String.format(AppUtils.getString(R.string.video_removed), current.getTitle()), ResultListener.ResultCode.OtherError);
				this.mPlayingVideoView.doNext();
			}
		}		
	}

	/**
	 * Posts to the UI thread, so it may be called from the timer thread or any other thread.
	 */
	final void showMessageBox(final String message){
		MainActivity.getInstance().runOnUiThread(new Runnable() {				
			@Override
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.getInstance(), AlertDialog.THEME_HOLO_LIGHT);
			    builder.setTitle("Error!");
			    builder.setIcon(android.R.drawable.ic_dialog_alert);
			    builder.setMessage(message);
				
				builder.setNegativeButton("OK", new DialogInterface.OnClickListener() {
					
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});
				
				builder.show();
			}
		});
	}
	
	private void showConfirmAge(){
		Context context = MainActivity.getInstance();
		final Dialog dialog = new Dialog(context);	
		
		LayoutInflater inflater = MainActivity.getInstance().getLayoutInflater();
		FrameLayout webViewLayout = (FrameLayout)inflater.inflate(R.layout.web_view, null);
		// Kept in a field so the URL handler below can release this WebView after sign-in.
		_wvConfirmAge = (WebView)webViewLayout.findViewById(R.id.webview);
				
		LinearLayout body = (LinearLayout)webViewLayout.findViewById(R.id.layout_body);
		// Sizes the page body to the full screen so the sign-in page is not squeezed into the
		// dialog's default size.
		android.widget.FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(AppUtils.getScreenWidth(), AppUtils.getScreenHeight());
		body.setLayoutParams(params);
		FrameLayout container = createDialogContainerWithContent(webViewLayout);
		
		dialog.setContentView(container);
		dialog.show();    	    
		
		_wvConfirmAge.getSettings().setJavaScriptEnabled(true);
		_wvConfirmAge.setWebViewClient(new WebViewClient(){
    	    @Override
    	    public boolean shouldOverrideUrlLoading(WebView view, String url){  
    	    	// The login check matches only when the address starts with the configured
    	    	// logged-in URL.
    	    	if(url.indexOf(AppManager.getConfig().loggedInUrl) == 0)
    	    	{
    	    		try 
		    		{
						if(_wvConfirmAge != null)
						{
							synchronized (_wvConfirmAge){
								_wvConfirmAge.getSettings().setJavaScriptEnabled(false);
					    		_wvConfirmAge.setWebChromeClient(null);
					    		_wvConfirmAge.setWebViewClient(null);
					    		_wvConfirmAge.clearCache(true);
					    		_wvConfirmAge.stopLoading();
					    		_wvConfirmAge = null;
				    		}	    		 
						}
					}
		    		catch(Throwable ex)
		    		{
		    			ex.printStackTrace();
		    		}		    		
		    		
    	    		dialog.dismiss();
    	    		// After sign-in, the whole lookup runs again from the video page for the same
    	    		// id.
    	    		VideoUrlLoader.this.loadVideoMp4URL(mLoadingVideoId);
    	    		return true;
    	    	}
    	    	else
    	    		view.loadUrl(url);
    	        return false;
    	     }
    	});	    	
		_wvConfirmAge.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		_wvConfirmAge.loadUrl(AppManager.getConfig().confirmAgeUrl);			
	}
	
	public static FrameLayout createDialogContainer() {
		FrameLayout frameLayout = new FrameLayout(MainActivity.getInstance());
		return frameLayout;
	}
	
	private WebView _wvConfirmAge;
	private WebView _wvConfirmCaptcha;
	public static FrameLayout createDialogContainerWithContent(View view) {
		FrameLayout frameLayout = createDialogContainer();
		frameLayout.addView(view);
		
		return frameLayout;
	}
	
	private void showConfirmCaptcha(String url){
		try
    	{
			Context context = MainActivity.getInstance();
			final Dialog dialog = new Dialog(context);	
			
			LayoutInflater inflater = MainActivity.getInstance().getLayoutInflater();
			final FrameLayout webViewLayout = (FrameLayout)inflater.inflate(R.layout.web_view, null);
			_wvConfirmCaptcha = (WebView)webViewLayout.findViewById(R.id.webview);
			// Cookies are cleared before the captcha page loads, so it starts without any earlier
			// session.
			try {CookieManager.getInstance().removeAllCookie();} catch (Throwable e) {e.printStackTrace();}
			
			LinearLayout body = (LinearLayout)webViewLayout.findViewById(R.id.layout_body);
			android.widget.FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(AppUtils.getScreenWidth(), AppUtils.getScreenHeight());
			body.setLayoutParams(params);
			
			dialog.setContentView(webViewLayout);
			dialog.show();    	    
			
			_wvConfirmCaptcha.getSettings().setJavaScriptEnabled(true);
			_wvConfirmCaptcha.setWebViewClient(new WebViewClient(){
	    	    @Override
	    	    public boolean shouldOverrideUrlLoading(WebView view, String url){  
	    	    	// Unlike the age check, this matches the confirmation address anywhere in the
	    	    	// URL.
	    	    	if(url.contains(AppManager.getConfig().captchaConfirmedUrl))
	    	    	{
	    	    		try 
			    		{
							if(_wvConfirmCaptcha != null)
							{
								synchronized (_wvConfirmCaptcha){
									_wvConfirmCaptcha.getSettings().setJavaScriptEnabled(false);
									_wvConfirmCaptcha.setWebChromeClient(null);
									_wvConfirmCaptcha.setWebViewClient(null);
									_wvConfirmCaptcha.clearCache(true);
									_wvConfirmCaptcha.stopLoading();
									_wvConfirmCaptcha = null;
					    		}	    		 
							}
							// Cleared before reloading because onPageStarted set the exited flag
							// when the captcha appeared; otherwise the retry's results would be
							// ignored.
							mIsExited = false;
	    	    			VideoUrlLoader.this.loadVideoMp4URL(mLoadingVideoId);
						}
			    		catch(Throwable ex)
			    		{
			    			ex.printStackTrace();
			    		}		    		
	    		    		
	    	    		dialog.dismiss();	    	    		
	    	    		return true;
	    	    	}
	    	    	else
	    	    		view.loadUrl(url);
	    	        return false;
	    	     }
	    	});	    	
			_wvConfirmCaptcha.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
			_wvConfirmCaptcha.loadUrl(url);
    	}
    	catch(Throwable ex)
    	{
    		ex.printStackTrace();
    	}    
	}
	
}
