/*
 * Runs the app's main screen: the header, the fragment stack, banner and interstitial ads, and an
 * embedded or floating video player. It exposes itself through the static getInstance() so other
 * classes can call back into it. play() stores the queue in AppManager.mPlayingListInfo and then
 * either messages the floating PopupShowingService or builds the Api player (MusicPlayer) or a
 * custom IPlayerView inside the layout. mIsPlayerShowing, mIsMiniPlayer, IsInFront and the
 * AppManager version settings are shared state that decide most branches. Timers and delayed UI
 * posts drive ads, usage time, exit confirmation and notification refreshes.
 */
package com.cytefen.freemusic;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsoluteLayout;
import android.widget.AutoCompleteTextView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.PopupMenu.OnMenuItemClickListener;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.common.api.UserPlaylists;
import com.google.android.gms.common.internal.PlayHistory;
import com.google.android.gms.dynamic.AdsManager;
import com.cytefen.freemusic.main.PlayerIFrameView;
import com.cytefen.freemusic.main.PlayerInfoView;
import com.cytefen.freemusic.main.PlayerYoutubeView;
import com.cytefen.freemusic.main.IPlayerView;
import com.cytefen.freemusic.main.LoadingView;
import com.cytefen.freemusic.main.PlayerApiControllerView;
import com.cytefen.freemusic.services.NotificationReceiver;
import com.cytefen.freemusic.services.NotificationService;
import com.cytefen.freemusic.services.PopupShowingService;
import com.cytefen.freemusic.views.CustomAbsoluteLayout;
import com.cytefen.freemusic.views.ViewBannerAdsView;
import com.smaato.soma.interstitial.Interstitial;
import com.smaato.soma.interstitial.InterstitialAdListener;
import com.startapp.android.publish.StartAppAd;

import java.io.File;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import unnamed.VideoQueue;
import unnamed.TabInfo;
import unnamed.DataChangeListener;
import unnamed.RemoteConfigManager;
import unnamed.AppConstants;
import unnamed.AppConstants.AdType;
import unnamed.AppConstants.HeaderStyle;
import unnamed.AppConstants.PlayerSourceType;
import unnamed.AppConstants.ListType;
import unnamed.AppUtils;
import unnamed.HttpRequestThread;
import unnamed.ResultListener;
import unnamed.ResultListener.ResultCode;
import unnamed.MusicCategory;
import unnamed.Track;
import unnamed.AppManager;
import unnamed.TabFragment;
import unnamed.MainPagerFragment;
import unnamed.MusicPlayer;
import unnamed.SearchFragment;
import unnamed.SettingsFragment;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import unnamed.UrlImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

public class MainActivity extends FragmentActivity
{
	/**
	 * Set first thing in onCreate and returned by getInstance(); many methods here reach the
	 * activity through it rather than through this.
	 */
	private static MainActivity		_this;
	public MusicPlayer					playerViewYoutubeApi;
	public IPlayerView			mPlayerYoutubeView;
	private InterstitialAd			interstitial;
	private MainPagerFragment			_homeView;
	private PlayerInfoView			bottomPlayer;
	private StartAppAd				startAppAd;
	/**
	 * True for three seconds after the first back press; a second press inside that window ends
	 * the app (see exit()).
	 */
	private boolean					_isReadyToExit	= false;
	public boolean					IsInFront		= true;
	/**
	 * Becomes true once the first interstitial has been shown, which switches the ad timeout from
	 * showAdsInRunningTime to showAdsInRunningRepeatTime.
	 */
	boolean							_isShowIntersitial = false;
	/**
	 * Stays true until some interstitial is actually shown; the startup ad timer keeps retrying
	 * while it is true.
	 */
	private boolean					_isPendingToShowAds = true;
	private Timer					_timerForAds;
	private TimerTask					_taskForAds;
	/**
	 * Set by interstitialSmaatoAdListener.onReadyToShow and cleared by every registerSmaatoAdsId
	 * call, so showSmaatoAds only shows a fully loaded ad.
	 */
	boolean							_isSmaatoAdsReady = false;
	public boolean					mIsMiniPlayer = false;

	ViewBannerAdsView				_bannerView;
	/**
	 * Remembers whether the custom player was playing when it was paused for the background or a
	 * screen-off, so continuePlaying and activeScreen restart it only in that case.
	 */
	private boolean					_isPlaying	= true;
	
	private Interstitial 			_popupSmaatoAds;
	TimerTask exitTask;
	Timer exitTimer;

	private LoadingView	_busyView;
	/**
	 * Set when play() showed an interstitial first; onResumeFragments then performs the deferred
	 * start using _isOutside and _playOnPlayer.
	 */
	boolean						_isPendingToPlay;
	boolean						_isExit;
	
	/**
	 * Time in milliseconds of the last interstitial shown, or of start-up; compared with the
	 * configured timeouts before the next one may show.
	 */
	long 							_startedTime;
	/**
	 * Start of the usage period not yet added to the TOTALTIME counter; saveUsingTime moves it
	 * forward every time it records.
	 */
	long 							_startedUsingTime;
	private String 				_videoId;
	/**
	 * Playlist whose id and name are the localized favourites string; found or created in
	 * initFavouritePlaylist.
	 */
	private MusicCategory			_playlistInfoFavourite;
	
	PopupWindow					_popup;
	private Timer					_timerUsingTime;
	private TimerTask					_taskUsingTime;
	private boolean					_isReadyToShowAdsAuto;

	/**
	 * Holds every pending runInNextLoopUI task until it runs; static, so all instances share it,
	 * and access is guarded by synchronizing on the vector itself.
	 */
	protected static Vector<TimerTask>	mTimerCallback	= null;

	/**
	 * False means the mini player has no placement yet and initPlayerLayout will put it at the
	 * default corner; set true once the user drags it.
	 */
	boolean							_isPlayerLayoutInitiated = false;
	private float					m_dX;
	private float					m_dY;
	/**
	 * Touch point inside the mini player at ACTION_DOWN, used as the origin for the drag deltas.
	 */
	private float					m_oldX				= 0f;
	private float					m_oldY				= 0f;
	private float					m_posX;
	private float					m_posY;
	/**
	 * Last committed top-left of the mini player; a value of 0 on either axis is treated as no
	 * saved position when the mini layout is rebuilt.
	 */
	private float					m_prevX				= 0f;
	private float					m_prevY				= 0f;

	/**
	 * Set in onConfigurationChanged and consumed by initPlayerLayout, which rescales the mini
	 * player's position once to the new container size and then clears it.
	 */
	public boolean					mIsOrientationChanged = false;
	private CustomAbsoluteLayout				_layoutPlayerVideo;
	private CustomAbsoluteLayout				_layoutPlayerVideoContent;
	public boolean					mIsRotationLocked = false;
	/**
	 * Cleared by inactiveScreen and set by activeScreen; isAbleToDoOnAction reads it when the
	 * floating player is on.
	 */
	private boolean					_isScreenActive = true;
	private TelephonyManager		mTelephonyMgr;
	public String 					mSearchQuery;
	
	/**
	 * Counts calls to downloadNewVersion; the fourth call stops retrying and shows a network
	 * error.
	 */
	int _numOfTry = 0;
	boolean _isOutside;
	boolean _playOnPlayer;
	
	public static MainActivity getInstance()
	{
		return _this;

	}

	/**
	 * The order matters: _this must be set before anything calls getInstance(), and setContentView
	 * must run before the findViewById calls in initSearch and initView. init() sets up storage,
	 * the image loader, favourites, the remote version and the ads; onConfigurationChanged is then
	 * called by hand so the fullscreen flag matches the starting orientation, and stopService
	 * shuts down any floating service still running. A failure is only printed, so the activity
	 * stays up with whatever was set so far.
	 */
	@Override
	protected void onCreate(Bundle bundle)
	{
		super.onCreate(bundle);

		try {
			_this = this;
			setContentView(R.layout.main_activity);
	
			init();
			initSearch();
			initView();
			AppManager.loadEnableFloating();
			onConfigurationChanged(getResources().getConfiguration());
			AppManager.resumeDownloads();
			processUsingTime();
			stopService();
			initPhoneCall();
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/**
	 * Only onReadyToShow does anything: it marks the loaded interstitial ready for showSmaatoAds;
	 * the other callbacks are left empty.
	 */
	InterstitialAdListener interstitialSmaatoAdListener = new InterstitialAdListener() {

		@Override
		public void onWillShow() {
		}

		@Override
		public void onWillOpenLandingPage() {
		}

		@Override
		public void onWillClose() {
		}

		@Override
		public void onReadyToShow() {
			_isSmaatoAdsReady = true;
		}

		@Override
		public void onFailedToLoadAd() {
		}
	};

	/**
	 * Back first goes through doBackStep (collapse the player or pop a fragment); only when
	 * nothing was handled does exit() run.
	 */
	@Override
	public void onBackPressed()
	{
		if (!doBackStep())
		{
			exit();
			
		}
	}
	
	/**
	 * Header action while the player is maximized: the current track is attached as the view's tag
	 * so AppManager.showVideoMenu can tell which video the menu is for.
	 */
	private OnClickListener	selectPlayerOptionListener	= new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				v.setTag(AppManager.mPlayingListInfo.currentVideoInfo);
				AppManager.showVideoMenu(v, ListType.Normal, null, true);
			}
		};

	/**
	 * Header action on the normal screens: a popup built from R.menu.main whose only handled entry
	 * opens SettingsFragment through launchFragment.
	 */
	private OnClickListener	selectMainOptionListener	= new OnClickListener()
		{
			@SuppressLint("NewApi")
			@Override
			public void onClick(View v)
			{
				PopupMenu popup = new PopupMenu(MainActivity.getInstance(), v);
				MenuInflater inflater = popup.getMenuInflater();
				inflater.inflate(R.menu.main, popup.getMenu());
				popup.setOnMenuItemClickListener(new OnMenuItemClickListener()
					{
						@SuppressLint("NewApi")
						@Override
						public boolean onMenuItemClick(MenuItem item)
						{
							if (item.getItemId() == R.id.menu_item_settings)
							{
								launchFragment(SettingsFragment.newInstance());
							}
							return false;
						}
					});

				popup.show();
			}
		};

	/**
	 * Completes a play() that was deferred behind an interstitial: once the fragments resume, the
	 * pending flag is cleared and the same branch as play() runs, to the floating service, the Api
	 * player or the custom player.
	 */
	@Override
	public void onResumeFragments()
	{
		super.onResumeFragments();
		try
		{
			// The StartAppAd hears about the resume only when startup ads are the configured type
			// and registerStartappAdsID created it.
			if (AdsManager.getAdsType() == AdType.Startup && startAppAd != null)
			{
				startAppAd.onResume();
			}

			if (_isPendingToPlay)
			{
				_isPendingToPlay = false;
				mIsPlayerShowing = true;
				if (AppManager.getEnableFloating())
				{
					doServiceAction("play_new_song");
				}
				else
				{
					if (AppManager.getVersion().playerType == PlayerSourceType.Api.ordinal())
					{
						playVideoWithYoutubeApi(_isOutside, _playOnPlayer);
					}
					else
					{
						playVideoWithCustom(_isOutside, _isRefreshHistory);
					}
				}
			}
			
		} catch (Throwable e) {
			e.printStackTrace();
		}

	}
	
	/**
	 * Forwards to the banner view if one has been registered; does nothing before registerAdsId.
	 */
	public void processAudoShowAds()
	{
		if (_bannerView != null)
		{
			_bannerView.processAudoShowAds();
		}
	}
	
	/**
	 * IsInFront is cleared before anything else, so the ad, service and orientation checks that
	 * follow see the background state. A maximized floating player is collapsed so the floating
	 * window is small while the app is away.
	 */
	@Override
	public void onPause()
	{
		super.onPause();
		try
		{
			IsInFront = false;
			saveUsingTime();
			onActivityPause();
			if (AppManager.getEnableFloating() && isPlayerOpeningMax()) {
				collapsePlayer();
			}
			handleLockScreenEvent()	;
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/**
	 * Restarts the usage clock so time spent in the background is not counted, restarts a custom
	 * player that onPause stopped, and asks the floating service to resume a maximized player.
	 */
	@Override
	public void onResume()
	{
		super.onResume();
		try
		{
			IsInFront = true;
			_startedUsingTime = new Date().getTime();
			continuePlaying();
			if (AppManager.getEnableFloating() && isPlayerOpeningMax())
			{
				doServiceAction("resume_player");
			}
			handleLockScreenEvent();
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Stops phone-state callbacks and the periodic usage-time timer.
	 */
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		try
		{
			mTelephonyMgr.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
			_timerUsingTime.cancel();
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Applies only to a player shown inside the activity. With becomeBG the player keeps running,
	 * and on devices where AppUtils.isSamsungFamily() is true a playing view gets
	 * resumeBackgroundPlaying(); without becomeBG, custom players (playerType above Api) record
	 * whether they were playing and pause.
	 */
	private void onActivityPause()
	{
		try
		{
			if (mIsPlayerShowing && !AppManager.getEnableFloating())
			{
				if (AppManager.getVersion().becomeBG)
				{
					if (mPlayerYoutubeView != null)
					{
						if (AppUtils.isSamsungFamily() && mPlayerYoutubeView.isPlaying())
						{
							mPlayerYoutubeView.resumeBackgroundPlaying();
						}
					}
				}
				else
				{
					if (AppManager.getVersion().playerType > PlayerSourceType.Api.ordinal())
					{
						_isPlaying = mPlayerYoutubeView.isPlaying();
						mPlayerYoutubeView.pause();
					}
				}
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/**
	 * Counterpart of onActivityPause for the non-becomeBG case: restarts the custom player only if
	 * _isPlaying says it was playing when paused.
	 */
	private void continuePlaying()
	{
		try
		{
			if (mIsPlayerShowing && !AppManager.getEnableFloating())
			{
				if (!AppManager.getVersion().becomeBG)
				{
					if (AppManager.getVersion().playerType > PlayerSourceType.Api.ordinal())
					{
						if (_isPlaying)
						{
							mPlayerYoutubeView.start();
						}
					}
				}
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
	
	public boolean isCustomPlaying()
	{
		if (mPlayerYoutubeView != null)
		{
			return mPlayerYoutubeView.isPlaying();
		}
		
		return false;
	}
	
	/**
	 * Landscape hides the status bar, portrait shows it. With the player visible, a maximized
	 * player loses its saved placement and mIsOrientationChanged tells initPlayerLayout to rescale
	 * the mini player's position; the custom in-activity player then re-lays itself out through
	 * doConfigurationChangedWithCustom.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			setNavVisibility(false);
		} else {
			setNavVisibility(true);
		}

		if (mIsPlayerShowing)
		{
			if (!isMiniPlayer())
			{
				_isPlayerLayoutInitiated = false;
			}
			
			mIsOrientationChanged = true;
			
			if (!AppManager.getEnableFloating() && AppManager.getVersion().playerType > PlayerSourceType.Api.ordinal())
			{
				// Only for custom player
				doConfigurationChangedWithCustom(newConfig, false);
			}
		}
	}

	/**
	 * Sets or clears only the FLAG_FULLSCREEN bit of the window attributes, leaving the other
	 * flags as they are, then reapplies them.
	 */
	public void setNavVisibility(boolean visible) {
		WindowManager.LayoutParams attrs = getWindow().getAttributes();
		if (!visible) {
			attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
		} else {
			attrs.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
		}
		getWindow().setAttributes(attrs);

	}
	
	/**
	 * Start-up work called from onCreate. The usage clock and the ad clock both start now, so the
	 * first interstitial timeout counts from launch. The startup ad timer runs only when no
	 * rate-and-review prompt was shown.
	 */
	private void init() 
	{
		try 
		{
			initStorage();
			initImageLoader();
			initFavouritePlaylist();
			downloadNewVersion();
			registerAdsId();
			_startedUsingTime = _startedTime = new Date().getTime();

			if (!AppManager.showRateAndReview()) {
				showAdsOnStart();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * AppConstants.DIRECTORY_APP becomes the app's external files folder only while external
	 * storage is mounted; otherwise it keeps its previous value.
	 */
	public void initStorage() {
		String state = Environment.getExternalStorageState();
		try {
			if (Environment.MEDIA_MOUNTED.equals(state)) {
				File externalFilesDir = getExternalFilesDir(null);
				AppConstants.DIRECTORY_APP = externalFilesDir.getAbsolutePath();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Configures the shared UrlImageLoader once: images cached in memory and on disk, scaled
	 * exactly, corners rounded with radius 300, three loader threads, one size per image kept in
	 * memory, MD5-hashed disk file names, a 50 MiB (52,428,800-byte) memory cache, and LIFO order
	 * so the most recently requested images load first.
	 */
	private void initImageLoader()
	{
		try
		{
			// -------Set Image Loader
			DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
			builder.cacheInMemory(true);
			builder.cacheOnDisk(true);
			builder.imageScaleType(ImageScaleType.EXACTLY);
			builder.displayer(new RoundedBitmapDisplayer(300));

			DisplayImageOptions defaultOptions = builder.build();
			ImageLoaderConfiguration.Builder config = new ImageLoaderConfiguration.Builder(this);
			config.defaultDisplayImageOptions(defaultOptions);
			config.threadPoolSize(3);
			config.denyCacheImageMultipleSizesInMemory();
			config.diskCacheFileNameGenerator(new Md5FileNameGenerator());
			config.memoryCacheSize(50 * 1024 * 1024);
			config.tasksProcessingOrder(QueueProcessingType.LIFO);

			UrlImageLoader.getInstance().init(config.build());
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Looks up the favourites playlist by the localized favourites string used as id; if none
	 * exists, it creates and saves one whose id and name are both that string, so later lookups
	 * find it.
	 */
	private void initFavouritePlaylist()
	{
		try {

			boolean isFound = false;
			for (MusicCategory playlist : UserPlaylists.Store.getAllPlaylists())
			{
				if (playlist.id.equals(getInstance().getString(R.string.favourites)))
				{
					_playlistInfoFavourite = playlist;
					isFound = true;
					break;
				}
			}
			
			if (!isFound)
			{
				_playlistInfoFavourite = new MusicCategory();
				_playlistInfoFavourite.name = getInstance().getString(R.string.favourites);
				_playlistInfoFavourite.id = getInstance().getString(R.string.favourites);
				UserPlaylists.Store.savePlaylistInfo(_playlistInfoFavourite);
			}
			
		} catch (Throwable e) {
			e.printStackTrace();
		}
		
	}

	/**
	 * Does nothing when the favourites playlist could not be set up; the toast and the playlist
	 * refresh happen only when addVideoToPlaylist reports success.
	 */
	public void addVideoToFavourite(Track videoInfo)
	{
		try
		{
			if (_playlistInfoFavourite != null && UserPlaylists.Store.addVideoToPlaylist(videoInfo, _playlistInfoFavourite.id))
			{
				AppUtils.showMessageToast(getInstance().getString(R.string.added_to_favourites));
				getInstance().refreshPlaylists();
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	public void refreshPlaylists()
	{
		try
		{
			_homeView.refreshPlaylists();
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}


	/**
	 * Guarded against a missing _homeView, unlike the other refresh methods, since both player
	 * paths call it after every recorded play.
	 */
	public void refreshHistoryData()
	{
		try
		{
			if (_homeView != null)
			{
				_homeView.refreshHistoryData();
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	public void refreshArtistData()
	{
		try
		{
			_homeView.loadNewArtistData();
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
	
	public void refreshMusicData()
	{
		try
		{
			_homeView.loadNewMusicData();
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The search icon opens the search bar and asks for the soft keyboard.
	 */
	private void initSearch()
	{
		try
		{
			ImageView imgSearch = (ImageView) findViewById(R.id.image_view_search);
			imgSearch.setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						openSearch(true);
					}
				});
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The search icon comes back only when the player is not maximized and enableFullTab is on;
	 * the search bar is hidden and the keyboard dismissed in every case.
	 */
	private void closeSearch()
	{
		try 
		{
			final View layoutSearch = findViewById(R.id.layout_search), imgSearch = findViewById(R.id.image_view_search);
			if (isPlayerOpeningMax())
			{
				imgSearch.setVisibility(View.GONE);
			}
			else
			{
				imgSearch.setVisibility(View.VISIBLE);
			}
			
			if (!AppManager.getVersion().enableFullTab)
			{
				imgSearch.setVisibility(View.GONE);
			}
			layoutSearch.setVisibility(View.GONE);
			AppUtils.hideKeyboard();
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/**
	 * Shows the search bar and focuses its text field; showKeyb asks for the soft keyboard, which
	 * the mini-player layout skips when it reopens search. SearchFragment goes through
	 * launchFragment, so an existing search fragment is brought back instead of a second one being
	 * added.
	 */
	private void openSearch(boolean showKeyb)
	{
		ImageView imgSearch = (ImageView) findViewById(R.id.image_view_search);
		final View layoutSearch = findViewById(R.id.layout_search);
		final AutoCompleteTextView editSearch = (AutoCompleteTextView) findViewById(R.id.edit_text_search);

		imgSearch.setVisibility(View.GONE);
		layoutSearch.setVisibility(View.VISIBLE);
		editSearch.requestFocus();

		if (showKeyb)
		{
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.showSoftInput(editSearch, InputMethodManager.SHOW_IMPLICIT);
		}

		final Spinner typeSearch = (Spinner) findViewById(R.id.spinner_search_type);
		launchFragment(SearchFragment.newInstance(editSearch, typeSearch));
	}
	
	/**
	 * Installs MainPagerFragment as the root of the fragment stack and shows the search icon only
	 * when enableFullTab is on.
	 */
	public void initView()
	{
		try
		{
			_homeView = MainPagerFragment.newInstance();
			replaceFragment(_homeView);

			View imgSearch = findViewById(R.id.image_view_search);

			if (!AppManager.getVersion().enableFullTab)
			{
				imgSearch.setVisibility(View.GONE);
			}
			else
			{
				imgSearch.setVisibility(View.VISIBLE);
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/**
	 * Pops the entire back stack (null name with INCLUSIVE), then replaces the content frame and
	 * adds one entry back, so afterwards the stack holds exactly one entry; doBackStep treats that
	 * count of one as the root screen.
	 */
	public void replaceFragment(Fragment newFragment)
	{
		MainActivity activity = MainActivity.getInstance();
		FragmentManager fragmentManager = activity.getSupportFragmentManager();
		fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		
		String backStateName = newFragment.getClass().getName();

		FragmentTransaction transaction = fragmentManager.beginTransaction();
		transaction.replace(R.id.content_frame, newFragment, backStateName);
		transaction.addToBackStack(backStateName);
		transaction.commit();
	}

	/**
	 * Swaps a fragment into the given container without adding a back-stack entry.
	 */
	private void replaceFragment(Fragment fragment, int layoutId)
	{
		// Replace whatever is in the given container view with this fragment
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.replace(layoutId, fragment);
		transaction.commit();
	}

	/**
	 * With the floating player or becomeBG and a visible player, back sends the user to the home
	 * screen so playback continues. Otherwise exit needs two presses within three seconds: the
	 * first arms _isReadyToExit and a timer, the second finishes the activity and ends the
	 * process. E.g. presses at 0 s and 2 s exit; presses at 0 s and 4 s only show the toast again.
	 */
	private void exit()
	{
		try
		{
			if ((AppManager.getEnableFloating() || AppManager.getVersion().becomeBG) && mIsPlayerShowing)
			{
				Intent startMain = new Intent(Intent.ACTION_MAIN);
				startMain.addCategory(Intent.CATEGORY_HOME);
				startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(startMain);
			}
			else
			{
				if (_isReadyToExit)
				{
					finish();
					System.exit(1);
				}
				
				// A timer is created only while none is pending, so extra presses inside the
				// window do not restart the three seconds.
				if (exitTimer == null) {
					_isReadyToExit = true;	
					AppUtils.showMessageToast("Press back again to exit.");
					exitTimer = new Timer();
					exitTask = new TimerTask() {
						@Override
						public void run() {
							// The reset is posted to the UI thread because Timer runs tasks on its
							// own thread, while exit() reads these fields on the UI thread.
							getInstance().runOnUiThread(new Runnable() {
								@Override
								public void run() {
									_isReadyToExit = false;
									if (exitTask != null) {
										exitTask.cancel();
										exitTask = null;
										exitTimer = null;
									}
								}
							});
							
						}
					};
					
					exitTimer.schedule(exitTask, 3000);
				}
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns the fragment in the content frame only when it is a TabFragment; null otherwise,
	 * which callers treat as leaving the header or banner alone.
	 */
	private TabFragment getCurrentFrag() {
		Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);
		if (fragment instanceof TabFragment) 
		{
			return (TabFragment) fragment;
		}
		return null;
	}
	
	/**
	 * Two header modes: with an in-activity player maximized, the title is the current track and
	 * the right button opens the track menu; otherwise the top TabFragment supplies title, left
	 * header and listener, and a back icon is added when the stack is deeper than the root.
	 */
	public void updateHomeTitle() {
		try 
		{
			if (isPlayerOpeningMax() && !AppManager.getEnableFloating())
			{
				setLeftTitle(HeaderStyle.None, null, null);
				setTitle(AppManager.mPlayingListInfo.currentVideoInfo.getTitle());
				setRightTitle(selectPlayerOptionListener);
				visibleBackIcon();
			}
			else
			{
				setRightTitle(selectMainOptionListener);
				TabFragment frag = getCurrentFrag();
				if (frag != null)
				{
					TabInfo tab = frag.getTab();
					if (tab != null)
					{
						setTitle(tab.getTitle());
						setLeftTitle(tab.getLeftTitleType(), tab.getLeftTitle(), tab.getOnClickListener());
					}
					else
					{
						setTitle(frag.mTitle);
					}
		
					if (!isRootLevel())
					{
						visibleBackIcon();
						frag.resetTitle();
					}
				}
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The title may use at most the screen width minus pointToPixels(74) pixels.
	 */
	public void setTitle(String title) {
		TextView txtView = (TextView) findViewById(R.id.text_view_title);
		int leftWidth = AppUtils.pointToPixels(74);
		txtView.setMaxWidth(AppUtils.getScreenWidth() - leftWidth);
		txtView.setText(title);
	}
	
	/**
	 * The playlist button is visible only with a maximized in-activity player; tapping it toggles
	 * bottomPlayer's control panel.
	 */
	public void setRightTitle(OnClickListener onClickListener)
	{
		View imgAction = findViewById(R.id.image_view_action);
		View imgPlaylist = findViewById(R.id.image_view_playlist);
		imgAction.setOnClickListener(onClickListener);
		imgPlaylist.setVisibility(isPlayerOpeningMax() && !AppManager.getEnableFloating() ? View.VISIBLE : View.GONE);
		imgPlaylist.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (bottomPlayer != null)
				{
					bottomPlayer.changeVisibleControl();		
				}
			}
		});
	}

	/**
	 * An empty value hides the left header. HeaderStyle.Text shows value as text; any other style
	 * treats value as a flag code, where "us" in any case uses the bundled drawable and other
	 * codes load flags/<value>.png from the remote content folder. The back button is always
	 * hidden here; visibleBackIcon is called afterwards when it is needed.
	 */
	public void setLeftTitle(HeaderStyle type, String value,
			OnClickListener onClickListener) {
		View imageBack = findViewById(R.id.btn_back);
		TextView txtView = (TextView) findViewById(R.id.text_view_left_title);
		View layoutHeaderLeft = findViewById(R.id.layout_header_left);
		ImageView imageFlag = (ImageView) findViewById(R.id.image_view_nation);

		if (AppUtils.isNullOrEmpty(value))
		{
			layoutHeaderLeft.setVisibility(View.GONE);
		}
		else
		{
			if (type == HeaderStyle.Text)
			{
				txtView.setText(value);
				txtView.setVisibility(View.VISIBLE);
				imageFlag.setVisibility(View.GONE);
			}
			else
			{
				String path = String.format("flags/%s.png", value);
				if (value.toLowerCase().equals("us"))
				{
					imageFlag.setImageResource(R.drawable.us);
				}
				else
				{
					path = AppUtils.combinePaths("http://content.example/android_apps/free_music_for_youtube/", path);
					UrlImageLoader.getInstance().displayImage(path, imageFlag);
				}

				txtView.setVisibility(View.GONE);
				imageFlag.setVisibility(View.VISIBLE);

			}

			if (onClickListener != null) {
				layoutHeaderLeft.setClickable(true);
				layoutHeaderLeft.setOnClickListener(onClickListener);
			}

			layoutHeaderLeft.setVisibility(View.VISIBLE);
		}


		imageBack.setVisibility(View.GONE);

	}

	
	/**
	 * Switches the left header to the back icon alone and makes tapping it run doBackStep,
	 * replacing any listener that setLeftTitle installed.
	 */
	public void visibleBackIcon(){
		View imageBack = findViewById(R.id.btn_back);
		View layoutHeaderLeft = findViewById(R.id.layout_header_left);
		TextView txtView = (TextView) findViewById(R.id.text_view_left_title);
		ImageView img = (ImageView) findViewById(R.id.image_view_nation);

		imageBack.setVisibility(View.VISIBLE);
		txtView.setVisibility(View.GONE);
		layoutHeaderLeft.setVisibility(View.VISIBLE);
		img.setVisibility(View.GONE);
		
	      layoutHeaderLeft.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					doBackStep();
					
				}
			});
		
	}
	
	/**
	 * Counts attached TabFragments; more than one means a fragment is stacked over the root. A
	 * null fragment list counts as root, and any error counts as not root.
	 */
	private boolean isRootLevel() {
		boolean result = true;

		try {
			if (getSupportFragmentManager().getFragments() != null) {
				int tabCount = 0;
				for (int x = 0; x < getSupportFragmentManager().getFragments()
						.size(); x++) {
					if (getSupportFragmentManager().getFragments().get(x) != null) {
						if (getSupportFragmentManager().getFragments().get(x) instanceof TabFragment)
							tabCount++;
					}
				}

				if (tabCount > 1)
					result = false;
			}
		} catch (Throwable e) {
			e.printStackTrace();
			result = false;
		}
		return result;
	}
	
	public boolean isAppTerminated()
    {    	
		return false;
    }
    
	/**
	 * The tag is the class name plus the optional "FragmentId" argument, so one class can hold
	 * several entries with distinct ids. If a fragment with that tag exists, the stack is popped
	 * back to its entry (flag 0 keeps the entry itself) and the existing fragment is returned;
	 * otherwise the new one is added over the current screen and null is returned. E.g. opening
	 * search twice brings back the first SearchFragment.
	 */
	public Fragment launchFragment(Fragment newFragment)
    {		
		String backName = newFragment.getClass().getName();
		if (newFragment.getArguments() != null && newFragment.getArguments().containsKey("FragmentId"))
		{
			backName += newFragment.getArguments().getString("FragmentId");
		}

		FragmentManager fragmentManager = getSupportFragmentManager();
		Fragment result = fragmentManager.findFragmentByTag(backName);
		
		if (result == null)
		{
			FragmentTransaction transaction = fragmentManager.beginTransaction();
			transaction.add(R.id.content_frame, newFragment, backName);				
			
			transaction.addToBackStack(backName);
			transaction.commit();

		}
		else
		{
			fragmentManager.popBackStack(backName, 0);
		}
		
		// Search stays open only when the search fragment itself is launched.
		if (!(newFragment instanceof SearchFragment))
		{
			closeSearch();
		}
		
		updateHomeTitle();
		return result;
    }
	
	/**
	 * Returns true when back was handled. A maximized player is collapsed first. Otherwise, with
	 * more than the root entry, the top entry is popped at once and the new top TabFragment resets
	 * its title; with only the root left it returns false, which makes onBackPressed call exit().
	 * Header and banner are refreshed in both non-player cases.
	 */
	public boolean doBackStep() {

		boolean result = false;
		try {

			if (isPlayerOpeningMax())
			{
				result = true;
				collapsePlayer();
			}
			else
			{
				closeSearch();
				if (getSupportFragmentManager().getBackStackEntryCount() > 1) {
					getSupportFragmentManager().popBackStackImmediate();
					if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
						// Back-stack entry names equal the fragment tags (launchFragment and
						// replaceFragment pass the same string to both), so this finds the
						// fragment now on top.
						TabFragment fragment = (TabFragment)getSupportFragmentManager().findFragmentByTag(getSupportFragmentManager()
								.getBackStackEntryAt(
								getSupportFragmentManager()
											.getBackStackEntryCount() - 1)
								.getName());
						if (fragment != null) {
							fragment.resetTitle();
						}

					}
					result = true;

				} else
					result = false;
	
				updateHomeTitle();
				visibleBannerAds();
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return result;
	}

	public List<Fragment> getFragments() {
		return getSupportFragmentManager().getFragments();
	}

	/**
	 * Fetches version.xml through AppUtils.buildUrlNoCache on an HttpRequestThread; on success it
	 * applies the update info, stores the version settings and reloads the floating-player
	 * setting. Each failure calls this method again: attempts two and three wait 2000 ms first,
	 * and a fourth call only shows the network error toast.
	 */
	private void downloadNewVersion() 
	{
		_numOfTry++;
		if (_numOfTry > 3) 
		{
			AppUtils.showMessageToast(getString(R.string.network_error));
			return;
		}
		
		if (_numOfTry > 1)
		{
			try {
				Thread.sleep(2000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		String url = AppUtils.combinePaths("http://content.example/android_apps/free_music_for_youtube/", "version.xml");
		url = AppUtils.buildUrlNoCache(url);
		HttpRequestThread http = new HttpRequestThread(url,	new ResultListener() {

			@Override
			public void returnResult(Object sender, ResultCode result, byte[] bytes) {
				if (result == ResultCode.Done) 
				{
					try
					{
						String data = new String(bytes);
						RemoteConfigManager.processUpdateVersion(data);
						AppManager.setVersion(RemoteConfigManager.getVersionInfo(data));
						AppManager.loadEnableFloating();
					} catch (Throwable e) {
						e.printStackTrace();
					}
				}

				if (result != ResultCode.Done) 
				{
					downloadNewVersion();
				}
			}
		});
		http.start();
	}

	private void registerAdsId()
	{
		// Order: startup interstitial, the InterstitialAd, the Smaato interstitial, then the
		// banner, all from the current AppManager version settings; showStartupAds calls this
		// again after a startup-ad error.
		registerStartappAdsID();
		registerAdmobAdsId();
		registerSmaatoAdsId();
		registerBannerAdsId(AppManager.getVersion().showBannerAds, AppManager.getVersion().admobAdUnitId, AppManager.getVersion().smaatoPublisherID, AppManager.getVersion().smaatoAdSpaceID, AppManager.getVersion().bannerTypes, AppManager.getVersion().enableCustomAds);
	}

	/**
	 * Any previous banner is destroyed before the new one replaces it, and visibleBannerAds then
	 * places the new one in the current screen.
	 */
	public void registerBannerAdsId(boolean showBannerAds, String admobAdUnitId, long smaatoPublisherID, long smaatoAdSpaceID, String bannerTypes, boolean enableCustomAds) {
		try {
			if (_bannerView != null) {
				_bannerView.destroy();
			}

			_bannerView = new ViewBannerAdsView(this, showBannerAds, admobAdUnitId, smaatoPublisherID, smaatoAdSpaceID, bannerTypes, enableCustomAds);
			visibleBannerAds();
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
	
	public void checkCustomAdsCondition(boolean enableCustomAds) {
		try {
			if (_bannerView != null) {
				_bannerView.checkCustomAdsCondition(enableCustomAds);
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
	
	public View getBannerAds() {
		return _bannerView;
	}

	/* STARTAPP BEGIN */
	public void registerStartappAdsID() {
		String devID = AppManager.getVersion().startupDevID;
		String appID = AppManager.getVersion().startupID;
		registerStartappAdsID(devID, appID);
	}
	
	public void registerStartappAdsID(String devID, String appID) {
		// Registers and preloads the startup interstitial only when a dev id is present; otherwise
		// startAppAd keeps its previous value.
		if (!AppUtils.isNullOrEmpty(devID)) {
			AdsManager.registerAds(devID, appID);
			startAppAd = new StartAppAd(this);
			startAppAd.loadAd();
			
		}
	}

	private void registerAdmobAdsId() {
		String adsID = AppManager.getVersion().admobIntersitialAdUnitId;
		registerAdmobAdsId(adsID);
	}

	/**
	 * An empty unit id leaves interstitial unset; showAdmobAds then fails inside its try block and
	 * reports false.
	 */
	public void registerAdmobAdsId(String adsID) {
		try {
			if (!AppUtils.isNullOrEmpty(adsID)) {
				interstitial = new InterstitialAd(this);
				interstitial.setAdUnitId(adsID);
				AdRequest request = new AdRequest.Builder().build();
				interstitial.loadAd(request);
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/**
	 * Shows the interstitial only if it finished loading, then creates and starts loading a fresh
	 * one so the next call has an ad ready. A shown ad clears the startup retry flag, switches to
	 * the repeat timeout and restarts the ad clock.
	 */
	private boolean showAdmobAds() {
		boolean result = false;
		try
		{
			if (interstitial.isLoaded()) {
				interstitial.show();
				interstitial = new InterstitialAd(this);
				interstitial.setAdListener(new AdListener() {
					@Override
					public void onAdClosed() {
						super.onAdClosed();
						
					}
				});
				interstitial.setAdUnitId(AppManager.getVersion().admobIntersitialAdUnitId);
				AdRequest request = new AdRequest.Builder().build();
				interstitial.loadAd(request);
	
				result = true;
				_isPendingToShowAds = false;
				_isShowIntersitial = true;
				_startedTime = new Date().getTime();
			}
		
		} catch (Throwable e) {
			e.printStackTrace();
		}
		
		return result;
	}

	/**
	 * Asynchronous variant: the checks run on the calling thread, the showing runs on the UI
	 * thread, and no result comes back. With isCheckTimeout false the timeout is ignored, as the
	 * startup timer needs. If AdsManager.containsAmdob() that network is the only one tried;
	 * otherwise the configured type goes first and the other is the fallback.
	 */
	public void showIntersitialAds(final boolean isCheckTimeout)
	{
		try
		{
			if (IsInFront)
			{
				long pastTime = new Date().getTime() - _startedTime;
				// pastTime is in milliseconds, so with showAdsInRunningTime 60000 and
				// showAdsInRunningRepeatTime 120000 the first ad may show 60 s after launch and
				// each later one 120 s after the previous.
				long showInRunningTime = _isShowIntersitial ? AppManager.getVersion().showAdsInRunningRepeatTime : AppManager.getVersion().showAdsInRunningTime;
				if (!isCheckTimeout || pastTime > showInRunningTime)
				{
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (AdsManager.containsAmdob())
							{
								showAdmobAds();
							}
							else
							{
								if (AdsManager.getAdsType() == AdType.Startup)
								{
									if (!showStartupAds())
									{
										showSmaatoAds();
									}
								}
								else
								{
									if (!showSmaatoAds())
									{
										showStartupAds();		
									}
								}
							}
						}
					});
					
				}
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
		
	}
		
	/**
	 * Synchronous variant used by play(): returns true only when an ad was actually shown, which
	 * play() uses to defer playback. It never shows anything while the activity is in the
	 * background or _isReadyToShowAdsAuto is set.
	 */
	public boolean showIntersitialAdsOnUI(final boolean isCheckTimeout)
	{
		boolean result = false;
		
		try
		{
			if (!IsInFront || _isReadyToShowAdsAuto)
			{
				return result;
			}
			
			long pastTime = new Date().getTime() - _startedTime;
			long showInRunningTime = _isShowIntersitial ? AppManager.getVersion().showAdsInRunningRepeatTime : AppManager.getVersion().showAdsInRunningTime;
			if (!isCheckTimeout || pastTime > showInRunningTime)
			{
				if (AdsManager.containsAmdob())
				{
					result = showAdmobAds();
				}
				else
				{
					if (AdsManager.getAdsType() == AdType.Startup)
					{
						if (!showStartupAds())
						{
							result = showSmaatoAds();
						}
						else
						{
							result = true;
						}
					}
					else
					{
						if (!showSmaatoAds())
						{
							result = showStartupAds();		
						}
						else
						{
							result = true;
						}
					}
				}
			}
	
		} catch (Throwable e) {
			e.printStackTrace();
		}
		
		return result;
	}

	/**
	 * Shows only a ready ad and only when AdsManager.containsStartup(); it then preloads the next
	 * one and updates the shared ad state like the other networks. A not-ready ad with a non-empty
	 * error message triggers registerAdsId, which re-creates every ad including the banner.
	 */
	private boolean showStartupAds()
	{
		boolean result = false;
		try {
			if (startAppAd != null && startAppAd.isReady()) 
			{
				if (AdsManager.containsStartup())
				{
					_isPendingToShowAds = false;
					startAppAd.showAd();
					startAppAd.loadAd();
					_isShowIntersitial = true;
					_startedTime = new Date().getTime();
					result = true;
				}
				else
				{
					result = false;
		
				}

			} else {
				if (startAppAd != null && !AppUtils.isNullOrEmpty(startAppAd.getErrorMessage())) 
				{
					registerAdsId();
				}
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
		
		return result;
	}
	
	/* STARTAPP END */

	/* SMAATO BEGIN */
	private boolean showSmaatoAds() {
		boolean result = false;
		try {
			// Needs a registered ad, the ready flag from the listener and
			// AdsManager.containsSmaato(); after showing, registerSmaatoAdsId starts loading the
			// next ad and clears the ready flag until it arrives.
			if (_popupSmaatoAds != null && _isSmaatoAdsReady && AdsManager.containsSmaato()) {
				_isPendingToShowAds = false;
				_popupSmaatoAds.show();
				registerSmaatoAdsId();
				_isShowIntersitial = true;
				_startedTime = new Date().getTime();
				result = true;
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
		
		return result;
	}

	private void registerSmaatoAdsId() 
	{
		registerSmaatoAdsId(AppManager.getVersion().smaatoPublisherIDIntersitial, AppManager.getVersion().smaatoAdSpaceIDIntersitial);
	}
	
	/**
	 * Each call builds a new Interstitial with the given ids and starts loading it;
	 * _isSmaatoAdsReady is cleared first so an old ready state never applies to the new ad.
	 */
	public void registerSmaatoAdsId(int pubID, int adSpaceID) {
		_isSmaatoAdsReady = false;
		_popupSmaatoAds = new Interstitial(this);
		_popupSmaatoAds.getAdSettings().setPublisherId(pubID);
		_popupSmaatoAds.getAdSettings().setAdspaceId(adSpaceID);
		_popupSmaatoAds.asyncLoadNewBanner();
		_popupSmaatoAds.setInterstitialAdListener(interstitialSmaatoAdListener);
	}

	/**
	 * After 3 s and then every 3 s, tries to show an interstitial without the timeout check while
	 * showIntersitialAdsWhenStart is on, until some ad has been shown (_isPendingToShowAds false);
	 * the task then cancels its own timer and clears both fields.
	 */
	private void showAdsOnStart() {

		if (_timerForAds == null) {
			_timerForAds = new Timer();
			_taskForAds = new TimerTask() {
				@Override
				public void run() {
					try {
						if (AppManager.getVersion().showIntersitialAdsWhenStart) {
							if (!_isPendingToShowAds) {
								_timerForAds.cancel();
								_taskForAds.cancel();
								_taskForAds = null;
								_timerForAds = null;
							} else {
								showIntersitialAds(false);
							}
							}

					} catch (Throwable e) {
						e.printStackTrace();
					}
				}
			};

		}
		
		_timerForAds.schedule(_taskForAds, 3 *1000, 3 * 1000);
	}

	/**
	 * Must follow showAdsOnStart, which creates the timer and task it cancels.
	 */
	public void cancelShowingAds() {
		_timerForAds.cancel();
		_taskForAds.cancel();
		_taskForAds = null;
		_timerForAds = null;
	}
	
	/* SMAATO END */

	public void visibleBannerAds()
	{
		// The banner shows when banner ads are on and either full ads are enabled or no player is
		// visible. E.g. showBannerAds true, enableFullAds false and a visible player give false.
		boolean visibleBanner = (AppManager.getVersion().enableFullAds || !mIsPlayerShowing) && AppManager.getVersion().showBannerAds;
		visibleBannerAds(visibleBanner);
	}
	
	/**
	 * Needs a banner and a TabFragment on top; otherwise nothing changes. A visible player without
	 * full ads always hides the banner, whatever was passed. The banner is detached from its
	 * current parent first, since a view may have only one parent, then put in the player's bottom
	 * area when the player is maximized, in the main pager's banner slot, or in the body, after
	 * any ViewBannerAdsView children already there are removed.
	 */
	private void visibleBannerAds(boolean visible) {
		try 
		{

			TabFragment frag = getCurrentFrag();
			if (_bannerView != null && frag != null)
			{	
				if (mIsPlayerShowing && !AppManager.getVersion().enableFullAds)
				{
					visible = false;
				}
				
				ViewGroup parent = ((ViewGroup) _bannerView.getParent());
				if (parent != null)
				{
					parent.removeView(_bannerView);
				}
				
				ViewGroup layoutBanner = null;
				if (mIsPlayerShowing && isPlayerOpeningMax())
				{
					layoutBanner = (ViewGroup) findViewById(R.id.layout_player_bottom_1);
				}
				else if (frag instanceof MainPagerFragment) {
					MainPagerFragment fragMainPage = (MainPagerFragment)frag;
					layoutBanner = fragMainPage.getLayoutBannerAds();					
				}
				else
				{
					layoutBanner = (ViewGroup) findViewById(R.id.layout_body);
				}
				
				if (layoutBanner != null)
				{
					for (int n = 0; n < layoutBanner.getChildCount(); n++)
					{
						View child = layoutBanner.getChildAt(n);
						if (child instanceof ViewBannerAdsView)
						{
							layoutBanner.removeView(child);
						}
					}
				}
				
				if (_bannerView != null && layoutBanner != null)
				{
					layoutBanner.addView(_bannerView);
					_bannerView.setVisibility(visible ? View.VISIBLE : View.GONE);			
				}

			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/**
	 * Runs r on the UI thread after delay milliseconds using a one-shot Timer per call; after
	 * posting, the task removes itself from mTimerCallback and cancels its timer thread, and
	 * exceptions inside are ignored.
	 */
	public void runInNextLoopUI(Runnable r, long delay) {
		Timer timer = new Timer();
		TimerTask task = new TimerTask() {
			@Override
			public void run() {
				try {
					MainActivity.this.runOnUiThread(r);
					MainActivity.removeTimerTask(this);
					timer.cancel();
				} catch (Throwable e) {
				}
			}

		};

		if (mTimerCallback == null) {
			mTimerCallback = new Vector<TimerTask>(3);
		}

		synchronized (mTimerCallback) {
			mTimerCallback.add(task);
		}

		timer.schedule(task, delay);
	}
	
    /**
     * Called by each runInNextLoopUI task once it has posted its runnable.
     */
    static void removeTimerTask(TimerTask task)
	{
		synchronized (mTimerCallback)
		{
			mTimerCallback.remove(task);
		}
	}

	/**
	 * Tracks with a filePath play in VideoPlayerActivity: only the on-screen tracks that also have
	 * a filePath become its list, and the chosen track is added to history before the activity
	 * starts. Otherwise the whole on-screen list becomes the shared queue and play(isOutside,
	 * false) starts it here.
	 */
	public void play(Track videoInfo, Vector<Track> videoOnScreenList, boolean isOutside)
	{
		VideoQueue playerList = new VideoQueue();
		playerList.currentVideoInfo = videoInfo;
		playerList.videoList = new Vector<>();
		if (!AppUtils.isNullOrEmpty(videoInfo.filePath))
		{
			for (Track video : videoOnScreenList) {
				if (video != null && !AppUtils.isNullOrEmpty(video.filePath)) {
					playerList.videoList.add(video);
				}
			}

			PlayHistory.Store.addVideoToHistory(videoInfo);

			// open window playback
			Intent intent = new Intent(getInstance(), VideoPlayerActivity.class);
			Bundle data = new Bundle();
			data.putSerializable("video_list_info", playerList.videoList);
			data.putSerializable("video_info", videoInfo);
			intent.putExtras(data);
			getInstance().startActivity(intent);
		}
		else
		{
			playerList.videoList.addAll(videoOnScreenList);
			// A single null at the end of the list is dropped, e.g. [a, b, null] becomes [a, b];
			// nulls elsewhere stay.
			if (playerList.videoList.size() > 0 && playerList.videoList.elementAt(playerList.videoList.size() - 1) == null)
			{
				playerList.videoList.remove(playerList.videoList.size() - 1);
			}
			
			AppManager.mPlayingListInfo = playerList;
			play(isOutside, false);

		}
	}
	
	/**
	 * Plays a copy of the chosen track when cloning works (the original reference if clone
	 * throws), with the on-screen list as the queue and the second play() flag set to true.
	 */
	public void playOnPlayer(Track videoInfo, Vector<Track> videoOnScreenList, boolean isOutside) {
		Track newVideoInfo = videoInfo;
		try {

			newVideoInfo = (Track) videoInfo.clone();

		} catch (Throwable e) {
			e.printStackTrace();
		}

		VideoQueue playerList = new VideoQueue();
		playerList.currentVideoInfo = newVideoInfo;

		playerList.videoList = new Vector<Track>();
		playerList.videoList.addAll(videoOnScreenList);
		if (playerList.videoList.size() > 0 && playerList.videoList.elementAt(playerList.videoList.size() - 1) == null) {
			playerList.videoList.remove(playerList.videoList.size() - 1);
		}

		AppManager.mPlayingListInfo = playerList;
		play(isOutside, true);
	}
	
	/**
	 * True from the moment play() starts a player until closePlayer; together with mIsMiniPlayer
	 * it tells a maximized player from a mini one.
	 */
	public boolean mIsPlayerShowing;

	public boolean isPlayerOpeningMax()
	{
		return mIsPlayerShowing && !mIsMiniPlayer;
	}

	
	boolean _isRefreshHistory;
	private boolean _isPendingForPlaying;
	private boolean _isPendingToClose;
	/**
	 * Bat dau choi bai moi
	 * @param isOutside 
	 * 
	 */
	private void play(boolean isOutside, boolean isRefreshHistory)
	{
		// The flags are stored first so onResumeFragments can use them if the start is deferred.
		// In the background the player starts at once with no ad; in front, an interstitial shown
		// by showIntersitialAdsOnUI(true) postpones the start to onResumeFragments. The start goes
		// to the floating service, the Api player or the custom player, depending on the settings.
		_isOutside = isOutside;
		_playOnPlayer = isRefreshHistory;
		if (!IsInFront)
		{
			_isPendingToPlay = false;
			mIsPlayerShowing = true;

			if (AppManager.getEnableFloating())
			{
				doServiceAction("play_new_song");
			}
			else
			{
				if (AppManager.getVersion().playerType == PlayerSourceType.Api.ordinal())
				{
					playVideoWithYoutubeApi(_isOutside, _playOnPlayer);
				}
				else
				{
					playVideoWithCustom(_isOutside, _isRefreshHistory);
				}
			}
		}
		else
		{
			if (showIntersitialAdsOnUI(true))
			{
				_isPendingToPlay = true;
			}
			else
			{
				_isPendingToPlay = false;
				mIsPlayerShowing = true;

				if (AppManager.getEnableFloating())
				{
					doServiceAction("play_new_song");
				}
				else
				{
					if (AppManager.getVersion().playerType == PlayerSourceType.Api.ordinal())
					{
						playVideoWithYoutubeApi(_isOutside, _playOnPlayer);
					}
					else
					{
						playVideoWithCustom(_isOutside, _isRefreshHistory);
					}
				}
			}
		}

		// The header switches only when a maximized player actually started now, not when the
		// start waits behind an ad.
		if (!mIsMiniPlayer && !_isPendingToPlay)
		{
			updateHomeTitle();
		}
		
		handleLockScreenEvent();
		refreshNotificationState();

	}
	
	/**
	 * The first call builds the MusicPlayer fragment, its controller view and a new
	 * PlayerInfoView, removing any older PlayerInfoView in the bottom area first; later calls
	 * reuse the player and refresh bottomPlayer. isOutside forces the maximized layout. Tracks
	 * with an id increase the play count and are added to history.
	 */
	private void playVideoWithYoutubeApi(boolean isOutside, boolean isRefreshHistory)
	{
		Track item = AppManager.mPlayingListInfo.currentVideoInfo;
		if (isOutside)
		{
			mIsMiniPlayer = false;
		}

		if (playerViewYoutubeApi == null)
		{
			bottomPlayer = new PlayerInfoView(this, getLayoutInflater(), item);
			ViewGroup layoutPlayerPlayer = (ViewGroup) findViewById(R.id.view_container);
			ViewGroup layoutControlContainer = (ViewGroup) findViewById(R.id.layout_player_controls);
			ViewGroup layoutContainerPlayerBottom = (ViewGroup) findViewById(R.id.layout_player_bottom);
			
			playerViewYoutubeApi = MusicPlayer.newInstance(layoutPlayerPlayer, bottomPlayer);

			replaceFragmentPlayer(playerViewYoutubeApi);
			layoutControlContainer.addView(new PlayerApiControllerView(getInstance(), playerViewYoutubeApi));
			
			try {
				for (int n = 0; n < layoutContainerPlayerBottom.getChildCount(); n++) 
				{
					View child = layoutContainerPlayerBottom.getChildAt(n);
					if (child instanceof PlayerInfoView)
					{
						layoutContainerPlayerBottom.removeView(child);
					}
				}
			} catch (Throwable e) {
				e.printStackTrace();
			}
			
			layoutContainerPlayerBottom.addView(bottomPlayer);
		}
		else
		{
			playerViewYoutubeApi.playVideo();
			if (bottomPlayer == null)
			{
				bottomPlayer = new PlayerInfoView(this, getLayoutInflater(), item);
			}
			else
			{
				bottomPlayer.resetData(item, isRefreshHistory);
			}
		}

		if (isOutside)
		{
			updatePlayerLayout(false);
		}
		
		if (!AppUtils.isNullOrEmpty(item.id))
		{
			AppManager.increaseNumOfPlays();
			PlayHistory.Store.addVideoToHistory(item);
			refreshHistoryData();
		}
	}

	/**
	 * Same flow for the custom view: PlayerYoutubeView when playerType is Custom, PlayerIFrameView
	 * otherwise, both built on the application context; an existing view is cleaned and given the
	 * new track instead of being rebuilt.
	 */
	private void playVideoWithCustom(boolean isOutside, boolean isRefreshHistory)
	{
		Track item = AppManager.mPlayingListInfo.currentVideoInfo;
		if (isOutside)
		{
			mIsMiniPlayer = false;
		}

		if (mPlayerYoutubeView == null)
		{
			bottomPlayer = new PlayerInfoView(this, getLayoutInflater(), item);
			mPlayerYoutubeView = AppManager.getVersion().playerType == PlayerSourceType.Custom.ordinal() ? new PlayerYoutubeView(getApplicationContext(), item) : new PlayerIFrameView(getApplicationContext(), item);
			
			ViewGroup layoutPlayerPlayer = (ViewGroup) findViewById(R.id.view_container);
			ViewGroup layoutContainerPlayerBottom = (ViewGroup) findViewById(R.id.layout_player_bottom_fragment);
			// Both containers are emptied so only the new player and its info view remain.
			layoutContainerPlayerBottom.removeAllViews();
			layoutPlayerPlayer.removeAllViews();
			layoutPlayerPlayer.addView(mPlayerYoutubeView);
			layoutContainerPlayerBottom.addView(bottomPlayer);
		}
		else
		{
			mPlayerYoutubeView.cleanMediaPlayer();
			mPlayerYoutubeView.updateNewVideo(item);

			if (bottomPlayer == null)
			{
				bottomPlayer = new PlayerInfoView(this, getLayoutInflater(), item);
			}
			else
			{
				bottomPlayer.resetData(item, false);
			}
		}

		if (isOutside)
		{
			updatePlayerLayoutCustom(false);
		}
		
		if (!AppUtils.isNullOrEmpty(item.id))
		{
			AppManager.increaseNumOfPlays();
			PlayHistory.Store.addVideoToHistory(item);
			refreshHistoryData();
		}
	}

	/**
	 * Removes any fragment already tagged with this class and executes that removal at once, so
	 * the replace below is the only fragment under that tag.
	 */
	public void replaceFragmentPlayer(Fragment newFragment)
	{
		MainActivity activity = MainActivity.getInstance();
		FragmentManager fragmentManager = activity.getSupportFragmentManager();

		String backStateName = newFragment.getClass().getName();
		Fragment fragment = getSupportFragmentManager().findFragmentByTag(backStateName);
		if (fragment != null) 
		{
			fragmentManager.beginTransaction().remove(fragment).commit();
			fragmentManager.executePendingTransactions();
		}

		fragmentManager.beginTransaction().replace(R.id.view_container, newFragment, backStateName).commit();
	}

	/**
	 * Mini mode: small size, action header, drag and size listeners, and the last saved position
	 * or the default corner from initPlayerLayout. Maximized mode: portrait width and height with
	 * header and controls, or full screen without header in landscape, position reset to 0,0 and
	 * dragging off. Both then refresh header, status bar, search and banner.
	 */
	private void updatePlayerLayout(boolean isMiniPlayer)
	{
		mIsMiniPlayer = isMiniPlayer;
		
		try
		{
			ViewGroup layoutControlContainer = (ViewGroup) findViewById(R.id.layout_player_controls);
			ViewGroup layoutPlayerPlayer = (ViewGroup) findViewById(R.id.view_container);
			View layoutPlayerBottom = findViewById(R.id.layout_player_bottom);
			View layoutPlayerPlayerAction = findViewById(R.id.layout_player_action);

			_layoutPlayerVideoContent = getLayoutPlayerContent();
			AbsoluteLayout.LayoutParams layoutParamsContent = (AbsoluteLayout.LayoutParams) _layoutPlayerVideoContent.getLayoutParams();
			ViewGroup.LayoutParams params = layoutPlayerPlayer.getLayoutParams();

			boolean isLandScape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
			if (isMiniPlayer) 
			{
				layoutPlayerBottom.setVisibility(View.GONE);
				layoutPlayerPlayerAction.setVisibility(View.VISIBLE);
				layoutControlContainer.setVisibility(View.GONE);
				params.height = AppUtils.getMiniplayerHeight();
				params.width = AppUtils.getMiniplayerWidth();

				if (!isActionBarShowing())
				{
					visibleActionBar(true);
				}
				
				layoutParamsContent.width = AppUtils.getMiniplayerWidth();

				// Both coordinates must be non-zero for the saved position to be used; otherwise
				// the layout's current position stays.
				if (m_prevX != 0 && m_prevY != 0)
				{
					layoutParamsContent.x = (int) m_prevX;
					layoutParamsContent.y = (int) m_prevY;
				}
				
				_layoutPlayerVideoContent.setLayoutParams(layoutParamsContent);
				getLayoutPlayer().mEventListener = onSizeChangedEventListener;
				getLayoutPlayer().setVisibility(View.VISIBLE);
				// The touch listener returns false, so the view's own clickable handling is what
				// consumes ACTION_DOWN and keeps the MOVE and UP events arriving.
				_layoutPlayerVideoContent.setClickable(true);
				_layoutPlayerVideoContent.setOnTouchListener(m_touchPlayerListener);
				initPlayerEvents();
				
				// Old and new sizes are equal here, so initPlayerLayout only sets the default
				// corner or clamps the saved position without rescaling.
				if (!_isPlayerLayoutInitiated)
				{
					initPlayerLayout(getLayoutPlayer().getMeasuredWidth(), getLayoutPlayer().getMeasuredHeight(),
							getLayoutPlayer().getMeasuredWidth(), getLayoutPlayer().getMeasuredHeight());
				}
				
				playerViewYoutubeApi.setFullScreen(false);
			}
			else
			{
				layoutPlayerBottom.setVisibility(View.VISIBLE);
				layoutPlayerPlayerAction.setVisibility(View.GONE);
				layoutControlContainer.setVisibility(View.VISIBLE);
				if (isLandScape)
				{
					visibleActionBar(false);
					playerViewYoutubeApi.setFullScreen(true);
				}
				else
				{
					if (!isActionBarShowing())
					{
						visibleActionBar(true);
					}
					playerViewYoutubeApi.setFullScreen(false);
				}

				params.height = isLandScape ? FrameLayout.LayoutParams.MATCH_PARENT : AppUtils.getPlayerHeightPortrait();
				params.width = isLandScape ? FrameLayout.LayoutParams.MATCH_PARENT : AppUtils.getScreenWidth();
				layoutParamsContent.width = isLandScape ? FrameLayout.LayoutParams.MATCH_PARENT : AppUtils.getScreenWidth();
				// The bottom area is padded down by the full portrait player height so its content
				// begins below the video.
				layoutPlayerBottom.setPadding(0, AppUtils.getPlayerHeightPortraitFull(), 0, 0);
				
				getLayoutPlayer().mEventListener = null;
				_layoutPlayerVideoContent.setOnTouchListener(null);
				layoutParamsContent.x = 0;
				layoutParamsContent.y = 0;
			}
			
			playerViewYoutubeApi.visibleFullScreenButton(!isMiniPlayer);
			getLayoutPlayer().setVisibility(View.VISIBLE);
			layoutPlayerPlayer.setLayoutParams(params);
			_layoutPlayerVideoContent.setLayoutParams(layoutParamsContent);
			updateHomeTitle();
			if (isLandScape)
			{
				setNavVisibility(false);
			}
			else
			{
				setNavVisibility(true);
			}
			
			// With the mini player over the screens, search is reopened without the keyboard when
			// a search fragment is on top, and closed otherwise.
			if (isMiniPlayer)
			{
				TabFragment frag = getCurrentFrag();
				if (frag instanceof SearchFragment)
				{
					openSearch(false);
				}
				else
				{
					closeSearch();
				}
			}
			else
			{
				closeSearch();
			}
			
			visibleBannerAds();
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Same switch as updatePlayerLayout for the custom view, with these differences: the
	 * controller mode is set through setPlayerController, mini mode releases the rotation lock and
	 * frees the orientation, landscape uses the screen height instead of MATCH_PARENT, and the
	 * bottom padding is the plain portrait player height.
	 */
	private void updatePlayerLayoutCustom(boolean isMiniPlayer) {
		mIsMiniPlayer = isMiniPlayer;
		
		try
		{
			ViewGroup layoutPlayerPlayer = (ViewGroup) findViewById(R.id.view_container);
			View layoutPlayerBottom = findViewById(R.id.layout_player_bottom);
			View layoutPlayerPlayerAction = findViewById(R.id.layout_player_action);
	
			_layoutPlayerVideoContent = getLayoutPlayerContent();
			AbsoluteLayout.LayoutParams layoutParamsContent = (AbsoluteLayout.LayoutParams) _layoutPlayerVideoContent.getLayoutParams();
			ViewGroup.LayoutParams params = layoutPlayerPlayer.getLayoutParams();
	
			if (mPlayerYoutubeView != null) {
				mPlayerYoutubeView.setPlayerController(isMiniPlayer);
			}
			
			boolean isLandScape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
			if (isMiniPlayer) 
			{
				
				if (mPlayerYoutubeView != null)
				{
					mPlayerYoutubeView.setIsRotationLocked(false);
				}
				layoutPlayerBottom.setVisibility(View.GONE);
				layoutPlayerPlayerAction.setVisibility(View.VISIBLE);
				params.height = AppUtils.getMiniplayerHeight();
				params.width = AppUtils.getMiniplayerWidth();
	
				if (!isActionBarShowing()) {
					visibleActionBar(true);
				}
	
				layoutParamsContent.width = AppUtils.getMiniplayerWidth();
	
				if (m_prevX != 0 && m_prevY != 0) {
					layoutParamsContent.x = (int) m_prevX;
					layoutParamsContent.y = (int) m_prevY;
				}
	
				_layoutPlayerVideoContent.setLayoutParams(layoutParamsContent);
				getLayoutPlayer().mEventListener = onSizeChangedEventListener;
				getLayoutPlayer().setVisibility(View.VISIBLE);
				_layoutPlayerVideoContent.setClickable(true);
				_layoutPlayerVideoContent.setOnTouchListener(m_touchPlayerListener);
				setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
				initPlayerEvents();
	
				if (!_isPlayerLayoutInitiated) {
					initPlayerLayout(getLayoutPlayer().getMeasuredWidth(), getLayoutPlayer().getMeasuredHeight(),
							getLayoutPlayer().getMeasuredWidth(), getLayoutPlayer().getMeasuredHeight());
				}
				
				mPlayerYoutubeView.setFullScreen(false);
			}
			else
			{
				layoutPlayerBottom.setVisibility(View.VISIBLE);
				layoutPlayerPlayerAction.setVisibility(View.GONE);
	
				if (isLandScape) {
					visibleActionBar(false);
					mPlayerYoutubeView.setFullScreen(true);
				} else {
					if (!isActionBarShowing()) {
						visibleActionBar(true);
					}
					mPlayerYoutubeView.setFullScreen(false);
				}
	
				params.height = isLandScape ? AppUtils.getScreenHeight() : AppUtils.getPlayerHeightPortrait();
				params.width = isLandScape ? FrameLayout.LayoutParams.MATCH_PARENT : AppUtils.getScreenWidth();
				layoutParamsContent.width = isLandScape ? FrameLayout.LayoutParams.MATCH_PARENT : AppUtils.getScreenWidth();
				layoutPlayerBottom.setPadding(0, AppUtils.getPlayerHeightPortrait(), 0, 0);
				getLayoutPlayer().mEventListener = null;
				_layoutPlayerVideoContent.setOnTouchListener(null);
				layoutParamsContent.x = 0;
				layoutParamsContent.y = 0;
			}
	
			if (mPlayerYoutubeView != null && mPlayerYoutubeView.getController() != null)
			{
				mPlayerYoutubeView.getController().displayLockRotationButton();
			}
			getLayoutPlayer().setVisibility(View.VISIBLE);
			layoutPlayerPlayer.setLayoutParams(params);
			_layoutPlayerVideoContent.setLayoutParams(layoutParamsContent);
			updateHomeTitle();
			if (isLandScape)
			{
				setNavVisibility(false);
			}
			else
			{
				setNavVisibility(true);
			}
			
			if (isMiniPlayer)
			{
				TabFragment frag = getCurrentFrag();
				if (frag instanceof SearchFragment)
				{
					openSearch(false);
				}
				else
				{
					closeSearch();
				}
			}
			else
			{
				closeSearch();
			}
			visibleBannerAds();
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Looked up once and cached in _layoutPlayerVideo.
	 */
	private CustomAbsoluteLayout getLayoutPlayer() {
		if (_layoutPlayerVideo == null) {
			_layoutPlayerVideo = (CustomAbsoluteLayout) findViewById(R.id.layout_player);
		}

		return _layoutPlayerVideo;
	}

	/**
	 * Looked up on every call, unlike getLayoutPlayer.
	 */
	private CustomAbsoluteLayout getLayoutPlayerContent() {
		return (CustomAbsoluteLayout) findViewById(R.id.layout_player_video);
	}

	/**
	 * The maximize button restores the full player through the layout method that matches
	 * playerType.
	 */
	private void initPlayerEvents() {
		View btnShowPlayer = findViewById(R.id.btn_player_maximize);
		
		btnShowPlayer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (AppManager.getVersion().playerType == PlayerSourceType.Api.ordinal()) {
					updatePlayerLayout(false);
				} else {
					updatePlayerLayoutCustom(false);
				}
			}
		});

	}

	/**
	 * Both player flags are cleared first, since the calls after this read them. With the floating
	 * player, rotation is unlocked, the service stopped and, if the activity is in the background,
	 * the activity finished. The player of the current type is then stopped, and banner, screen-on
	 * flag, custom ads and the floating setting are re-evaluated.
	 */
	public void closePlayer()
	{
		try
		{
			mIsMiniPlayer = false;
			mIsPlayerShowing = false;
			if (AppManager.getEnableFloating()) 
			{
				unlockRotation();
				getInstance().stopService();
				if (!getInstance().IsInFront)
				{
					getInstance().finish();
				}
			}

			if (AppManager.getVersion().playerType == PlayerSourceType.Api.ordinal())
			{
				closePlayerWithYoutubeApi();
			}
			else
			{
				closePlayerWithCustom();
				closeNotificationState();
			}

			visibleBannerAds();
			handleLockScreenEvent();
			
			recheckCustomAdsCondition();
			AppManager.loadEnableFloating();
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	public void recheckCustomAdsCondition()
	{
		if (_bannerView != null)
		{
			_bannerView.recheckCustomAdsCondition();
		}
	}

	/**
	 * The custom view is dropped only in floating mode; otherwise playVideoWithCustom reuses it.
	 */
	public void closePlayerWithCustom()
	{
		getLayoutPlayer().setVisibility(View.GONE);
		if (mPlayerYoutubeView != null)
		{
			mPlayerYoutubeView.cleanMediaPlayer();
		}

		if (AppManager.getEnableFloating()) 
		{
			mPlayerYoutubeView = null;
		}
		
		visibleBannerAds(true);
	}
	
	public void closePlayerWithYoutubeApi() 
	{
		getLayoutPlayer().setVisibility(View.GONE);
		if (playerViewYoutubeApi != null)
		{
			playerViewYoutubeApi.stop();    		
		}
		visibleBannerAds(true);
	}
	
	/**
	 * Acts only on a maximized player: rotation is unlocked, then either the floating service is
	 * told to collapse or the in-activity layout switches to mini mode.
	 */
	public void collapsePlayer()
	{
		try
		{
			if (isPlayerOpeningMax())
			{
				unlockRotation();
				if (AppManager.getEnableFloating())
				{
					mIsMiniPlayer = true;
					doServiceAction("collapse_player");
				}
				else
				{
					if (AppManager.getVersion().playerType == PlayerSourceType.Api.ordinal())
					{
						updatePlayerLayout(true);
					}
					else
					{
						updatePlayerLayoutCustom(true);
					}
				}
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	private void visiblePlayerCloseLayout(boolean visible)
	{
		try
		{
			findViewById(R.id.layout_player_close).setVisibility(visible ? View.VISIBLE : View.GONE);
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	private void highlightPlayerCloseLayout(boolean highlight)
	{
		try
		{
			View layout = findViewById(R.id.layout_player_close);
			if (highlight)
			{
				layout.setBackgroundResource(R.color.bg_layout_close_highlight);
			}
			else
			{
				layout.setBackgroundResource(R.color.bg_layout_close);
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/**
	 * Drags the mini player inside getLayoutPlayer(). DOWN records the touch point and shows the
	 * close area; MOVE adds the movement to the last position, clamps it to the container and arms
	 * closing when the player reaches the bottom edge; UP closes the player if still armed.
	 * Example: m_prevX 50 and a move of -80 give -30, clamped to 0.
	 */
	View.OnTouchListener	m_touchPlayerListener	= new View.OnTouchListener() {
													@Override
													public boolean onTouch(View view, MotionEvent event)
													{
														try
														{
															switch (event.getAction() & MotionEvent.ACTION_MASK)
															{
																case MotionEvent.ACTION_DOWN:
																{
																	m_oldX = event.getX();
																	m_oldY = event.getY();
																	if (mPlayerYoutubeView != null) {
																		mPlayerYoutubeView.setDragging(true);
																	}
																	visiblePlayerCloseLayout(true);
																}
																break;

																case MotionEvent.ACTION_UP:
																	if (mPlayerYoutubeView != null) {
																		mPlayerYoutubeView.setDragging(false);
																	}
																	
																	visiblePlayerCloseLayout(false);
																	if (_isPendingToClose)
																	{
																		closePlayer();
																		// Clearing the flag makes the next mini player open
																		// at the default corner.
																		_isPlayerLayoutInitiated = false;
																	}

																	_isPendingToClose = false;

																	break;

																case MotionEvent.ACTION_MOVE:
																{
																	m_dX = event.getX() - m_oldX;
																	m_dY = event.getY() - m_oldY;
																	
																	m_posX = m_prevX + m_dX;
																	m_posY = m_prevY + m_dY;

																	if (m_posX < 0) {
																		m_posX = 0;
																	}

																	if (m_posY < 0) {
																		m_posY = 0;
																	}
	
																	if (m_posX + view.getWidth() > getLayoutPlayer().getWidth())
																	{
																		m_posX = getLayoutPlayer().getWidth() - view.getWidth();
																	}
	

																	// Reaching the bottom limit is the close gesture:
																	// the close area is highlighted and UP will close
																	// the player, while moving back up disarms it.
																	if (m_posY + view.getHeight() > getLayoutPlayer().getHeight())
																	{
																		m_posY = getLayoutPlayer().getHeight() - view.getHeight();
																		highlightPlayerCloseLayout(true);
																		_isPendingToClose = true;
																	}
																	else
																	{
																		highlightPlayerCloseLayout(false);
																		_isPendingToClose = false;
																	}

																	AbsoluteLayout.LayoutParams layoutParams = (AbsoluteLayout.LayoutParams) view.getLayoutParams();
																	layoutParams.x = (int) m_posX;
																	layoutParams.y = (int) m_posY;

																	view.setLayoutParams(layoutParams);		
													
																	m_prevX = m_posX;
																	m_prevY = m_posY;
																	_isPlayerLayoutInitiated = true;																	
																}
																
																break;
															}
	
														} catch (Throwable e) {
															e.printStackTrace();
														}
														// Returning false leaves the event to the view's own
														// handling as well.
														return false;
													}
												};

	/* HANDLE ONCONFIGURATION CHANGED FOR PLAYER */
	final void initPlayerLayout(int measuredWidth, int measuredHeight, int oldMeasuredWidth, int oldMeasuredHeight)
	{
		// Works only in mini mode. Without a placement, puts the player bottom-right: x =
		// container width − mini width − pointToPixels(24), y = container height − mini height −
		// pointToPixels(36) − offset − tab height, where offset is the banner height with full ads
		// and a measured banner, else pointToPixels(24). With a placement, it rescales after a
		// rotation and clamps inside the container, saving the result in m_prevX and m_prevY.
		if (mIsMiniPlayer)
		{
			try
			{
				AbsoluteLayout.LayoutParams layoutParamsContent = (AbsoluteLayout.LayoutParams) _layoutPlayerVideoContent.getLayoutParams();
				if (!_isPlayerLayoutInitiated)
				{
					int offset = 0;
					if (AppManager.getVersion().enableFullAds && _bannerView != null && _bannerView.getHeight() > 0)
					{
						offset = _bannerView.getHeight();
					}
					else
					{
						offset = AppUtils.pointToPixels(24);
					}
					
					m_oldX = getLayoutPlayer().getMeasuredWidth() - AppUtils.getMiniplayerWidth() - AppUtils.pointToPixels(24);
					m_oldY = getLayoutPlayer().getMeasuredHeight() - AppUtils.getMiniplayerHeight() - AppUtils.pointToPixels(12 + 24) - offset - _homeView.getTabHeight();
					layoutParamsContent.x = (int)m_oldX;
					layoutParamsContent.y = (int)m_oldY;
					_layoutPlayerVideoContent.setLayoutParams(layoutParamsContent);
				}
				else 
				{ 
					int x = layoutParamsContent.x;
					int y = layoutParamsContent.y;
					// A position of exactly 0,0 counts as unset and is replaced by the last saved
					// one.
					if (x == 0 && y == 0)
					{
						layoutParamsContent.x = (int) m_prevX;
						layoutParamsContent.y = (int) m_prevY;
					}
					else
					{
						if (mIsOrientationChanged)
						{
							// Keeps the player's centre at the same relative spot with integer
							// math: x 100, width 200, container 1080 to 1920 gives
							// (200*1920/1080)-100 = 355-100 = 255.
							x = ((x + _layoutPlayerVideoContent.getWidth()/2)*measuredWidth/oldMeasuredWidth) - _layoutPlayerVideoContent.getWidth()/2;
							layoutParamsContent.x = x;
	
							y = ((y + _layoutPlayerVideoContent.getHeight()/2)*measuredHeight/oldMeasuredHeight) - _layoutPlayerVideoContent.getHeight()/2;
							layoutParamsContent.y = y;
						}
	
						mIsOrientationChanged = false;
					}
	
					// Clamps on the right only when the player is narrower than the container, so
					// an oversized player keeps its x.
					if ((_layoutPlayerVideoContent.getWidth() + layoutParamsContent.x > getLayoutPlayer().getMeasuredWidth()) && _layoutPlayerVideoContent.getWidth() < getLayoutPlayer().getMeasuredWidth())
					{
						layoutParamsContent.x = getLayoutPlayer().getMeasuredWidth() - _layoutPlayerVideoContent.getWidth();
					}
	
					if (layoutParamsContent.x < 0)
					{
						layoutParamsContent.x = 0;
					}
	
					if ((_layoutPlayerVideoContent.getHeight() + layoutParamsContent.y > getLayoutPlayer().getMeasuredHeight()) && getLayoutPlayer().getMeasuredHeight() > _layoutPlayerVideoContent.getHeight())
					{
						layoutParamsContent.y = getLayoutPlayer().getMeasuredHeight() - _layoutPlayerVideoContent.getHeight();
					}
	
					if (layoutParamsContent.y < 0)
					{
						layoutParamsContent.y = 0;
					}
					
					_layoutPlayerVideoContent.setLayoutParams(layoutParamsContent);
					m_prevX = layoutParamsContent.x;
					m_prevY = layoutParamsContent.y;
					
				}

			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Installed as the player container's mEventListener in mini mode, so size changes reach
	 * initPlayerLayout.
	 */
	SizeChangedListener	onSizeChangedEventListener	= new SizeChangedListener(this);
	PopupShowingService mServicePlayingBackground = null;
	boolean mIsBackgroundServiceBound = false;
	
	
	/**
	 * Landscape makes a maximized custom player full screen and hides the banner; portrait leaves
	 * full screen. The layout is then rebuilt for the current mini state.
	 */
	public void doConfigurationChangedWithCustom(Configuration newConfig, boolean isRotationLocked) 
	{
		try 
		{
			boolean visibleBanner = true;
			if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) 
			{
				if (mPlayerYoutubeView != null && !isMiniPlayer())
				{
					mPlayerYoutubeView.setFullScreen(true);
				}

				visibleBanner = false;

			} else {
				if (mPlayerYoutubeView != null && !isMiniPlayer()) {
					mPlayerYoutubeView.setFullScreen(false);
				}
			}
			
			updatePlayerLayoutCustom(isMiniPlayer());
			visibleBannerAds(visibleBanner);
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
	
	public boolean isMiniPlayer()
	{
		return mIsMiniPlayer;
	}
	
	private boolean isActionBarShowing() {
		return findViewById(R.id.layout_header).getVisibility() == View.VISIBLE;
	}

	private void visibleActionBar(boolean visible) {
		findViewById(R.id.layout_header).setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	/**
	 * Fixes landscape on either side through the sensor and records the lock; the
	 * setRequestedOrientation override also informs the floating service when the activity is in
	 * the background.
	 */
	public void lockRotation() {
		try {
			setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
			mIsRotationLocked = true;
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/**
	 * Frees the orientation and records it; with the floating player and the activity in the
	 * background, the override sends "unlock_orientation" to the service.
	 */
	public void unlockRotation() {
		try {
			setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
			mIsRotationLocked = false;
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	public void hideBusyAnimation()
	{
		try
		{
			ViewGroup canvasView = (ViewGroup)findViewById(R.id.layout_container);
			AppUtils.hideBusyAnimation(canvasView, _busyView);
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	public void showBusyAnimation()
	{
		try
		{
			ViewGroup canvasView = (ViewGroup)findViewById(R.id.layout_container);
			// The busy view returned by AppUtils is kept so hideBusyAnimation removes the same
			// one.
			_busyView = AppUtils.showBusyAnimation(canvasView, _busyView);
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
	
	public String getAndroidId()
    {
    	return Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID); 
    }

	public boolean getIsReadyToShowAdsAuto()
	{
		return _isReadyToShowAdsAuto;
	}

	/**
	 * While set, showIntersitialAdsOnUI never shows an ad.
	 */
	public void setIsReadyToShowAdsAuto(boolean isReadyToShowAdsAuto)
	{
		_isReadyToShowAdsAuto = isReadyToShowAdsAuto;
	}
	
	/**
	 * Loads the play counter, then saves usage time every rotateAdsTime seconds while the activity
	 * is in front. The period is rotateAdsTime × 1000 ms; a non-positive value makes
	 * Timer.schedule throw, which is only printed.
	 */
	private void processUsingTime()
	{
		try
		{
			AppManager.initNumOfPlays();
			if (_timerUsingTime == null)
			{
				_timerUsingTime = new Timer();
				_taskUsingTime = new TimerTask()
				{
					@Override
					public void run()
					{
						try
						{

							if (IsInFront)
							{
								long pastTime = new Date().getTime() - _startedUsingTime;
								// The cast applies before the division, so 4500 ms gives 4.
								int elapsedTime = (int) pastTime / 1000;
								if (elapsedTime > 0)
								{
									saveUsingTime();
								}
							}

						} catch (Throwable e) {
							e.printStackTrace();
						}
					}
				};
			}
			
			int time = AppManager.getVersion().rotateAdsTime * 1000;
			_timerUsingTime.schedule(_taskUsingTime, time, time);
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Adds the whole seconds since _startedUsingTime to TOTALTIME and restarts the count from now,
	 * so the fraction is dropped: 4500 ms adds 4 and the next period starts fresh.
	 */
	private void saveUsingTime()
	{
		try
		{
			long pastTime = new Date().getTime() - _startedUsingTime;
			int elapsedTime = (int) pastTime / 1000;
			if (elapsedTime > 0)
			{
				AppUtils.increaseValue(AppConstants.TOTALTIME, elapsedTime);
			}
			
			_startedUsingTime = new Date().getTime();
		} catch (Throwable e) {
			e.printStackTrace();
		}
		
	}

	/**
	 * Shows the guideline popup a third of AppUtils.getScreenWidthSmall() wide: at the bottom in
	 * landscape, and in portrait horizontally centred at the player bottom area's y.
	 */
	public void showGuidelineForPlaying()
	{
		try
		{
			_popup = new PopupWindow(MainActivity.getInstance());
			View layout = MainActivity.getInstance().getLayoutInflater().inflate(R.layout.abc_guideline_to_play, null);
			_popup.setWidth(AppUtils.getScreenWidthSmall() / 3);
			_popup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
			_popup.setContentView(layout);

			boolean isLandScape = MainActivity.getInstance().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
			if (isLandScape)
			{
				_popup.showAtLocation(layout, Gravity.BOTTOM, 0, 0);
			}
			else
			{
				View layoutPlayerBottom = findViewById(R.id.layout_player_bottom);
				_popup.showAtLocation(layout, Gravity.CENTER_HORIZONTAL, 0, (int)layoutPlayerBottom.getY());
			}

		} catch (Throwable e) {
			e.printStackTrace();
		}

	}
	

	public void hideGuidelineForPlaying()
	{
		try
		{
			if (_popup != null)
			{
				_popup.dismiss();
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}

	}
	
	/**
	 * Starts PopupShowingService once; the flag only records that startService was called.
	 */
	public void createBackgroundService()
	{
		if (!mIsBackgroundServiceBound)
		{
			startService(new Intent(this, PopupShowingService.class));
			mIsBackgroundServiceBound = true;
		}
	}
	
	/**
	 * Runs on the UI thread 1 ms later. The service is started if needed, and the action goes to
	 * AppConstants.DO_ACTION_HANDLER, except "play_new_song" when the service was not running
	 * before this call, where only the start happens. E.g. the first play_new_song just starts the
	 * service; a later one is sent as a message.
	 */
	public void doServiceAction(final String msgValue)
	{
		runInNextLoopUI(new Runnable() 
		{
			@Override
			public void run()
			{
				try
				{
					boolean isAlreadyBounded = mIsBackgroundServiceBound;
					createBackgroundService();
					if (mIsBackgroundServiceBound && (!msgValue.equals("play_new_song") || isAlreadyBounded))
					{
						Message msg = new Message();
						msg.obj = msgValue;
						AppConstants.DO_ACTION_HANDLER.sendMessage(msg);
					}
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}
		}, 1);
	}
	
	/**
	 * Also clears the running flag so the next doServiceAction starts the service again, and
	 * updates the screen-on flag.
	 */
	public void stopService()
	{
		stopService(new Intent(this, PopupShowingService.class));
		mIsBackgroundServiceBound = false;
		handleLockScreenEvent();
	}
	
	/**
	 * Saves whether the player was playing and pauses it unless becomeBG is set.
	 */
	public void inactiveScreen()
	{
		try
		{
			_isScreenActive = false;
			if (mIsPlayerShowing)
			{
				_isPlaying = mPlayerYoutubeView.isPlaying();

				if (_isPlaying && !AppManager.getVersion().becomeBG)
				{
					mPlayerYoutubeView.pause();
				}
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Restarts the player only if inactiveScreen found it playing.
	 */
	public void activeScreen()
	{
		try
		{
			_isScreenActive = true;
			if (mIsPlayerShowing)
			{
				if (_isPlaying)
				{
					mPlayerYoutubeView.start();
				}
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Ringing or off-hook pauses a visible custom player once, keeping pause()'s result in
	 * _isPendingForPlaying; while that is true, later ringing or off-hook events do nothing. Idle
	 * resumes the player one second later only if the call had paused it, then clears the flag.
	 */
	private PhoneStateListener	mPhoneStateListener	= new PhoneStateListener() 
													{
														@Override
														public void onCallStateChanged(int state, String incomingNumber) 
														{
															try
															{
														
																/*
																 * Pause the player during a call and
																 * resume it once the call is over.
																 */
																
																
																if (MainActivity.getInstance() == null)
																{
																	return;
																}
																
																switch (state)
																{
																	case TelephonyManager.CALL_STATE_OFFHOOK:
																	case TelephonyManager.CALL_STATE_RINGING:
																	{
																		if (mIsPlayerShowing && !_isPendingForPlaying && mPlayerYoutubeView != null)
																		{
																			_isPendingForPlaying = mPlayerYoutubeView.pause();
																		}
																	}
																	break;
	
																	case TelephonyManager.CALL_STATE_IDLE:
																	{
																		runInNextLoopUI(new Runnable()
																		{
																			@Override
																			public void run() {
																				try {																					
																					if (mIsPlayerShowing && _isPendingForPlaying && mPlayerYoutubeView != null)
																					{
																						mPlayerYoutubeView.start();
																					}
																					_isPendingForPlaying = false;
																				} catch (Throwable e) {
																					e.printStackTrace();
																				}
																			}
																		}, 1000);
																	}
																	break;
																}
															} catch (Throwable e) {
																e.printStackTrace();
															}
															
															super.onCallStateChanged(state, incomingNumber);
														}
													};
	
	/**
	 * Called last in onCreate; onDestroy unregisters the same listener.
	 */
	public void initPhoneCall()
	{
		mTelephonyMgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		mTelephonyMgr.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
	}
	
	
	public void pauseVideo()
	{
		try
		{
			if (mIsPlayerShowing && mPlayerYoutubeView != null)
			{
				mPlayerYoutubeView.pause();
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
	
	

	/**
	 * Besides the normal request, with the floating player showing and the activity in the
	 * background the service is told to lock or unlock its own orientation: UNSPECIFIED means
	 * unlock, any other value lock.
	 */
	@Override
	public void setRequestedOrientation(int requestedOrientation) 
	{
		super.setRequestedOrientation(requestedOrientation);
		
		if (!IsInFront && mIsPlayerShowing && AppManager.getEnableFloating())
		{
			if (requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED)
			{
				doServiceAction("unlock_orientation");
			}
			else
			{
				doServiceAction("lock_orientation");
			}
			
		}
	}
	
	NotificationService mServicePlayingBackgroundCustom = null;
	boolean mIsBackgroundServiceBoundCustom = false;
	
	/**
	 * True once any player or playback service is active.
	 */
	public boolean isReadyToShowAds()
	{
		return mIsBackgroundServiceBound || mIsPlayerShowing || mIsBackgroundServiceBoundCustom;
	}

	/**
	 * Starts NotificationService once; closeNotificationState clears the flag so a later refresh
	 * starts it again.
	 */
	public void createBackgroundServiceCustom() 
	{
		if (!mIsBackgroundServiceBoundCustom)
		{
			startService(new Intent(this, NotificationService.class));
			mIsBackgroundServiceBoundCustom = true;
		}
	}
	
	private boolean _isBGPlaying;
	/**
	 * Runs 1 ms later on the UI thread and needs a custom player and a queue. It stops early when
	 * the notification service is running and neither the track id nor the playing state changed
	 * since the last refresh; otherwise it records both, starts the service if needed and
	 * broadcasts a refresh.
	 */
	public void refreshNotificationState()
	{
		runInNextLoopUI(new Runnable() {
			
			@Override
			public void run()
			{
				try
				{
					if (mPlayerYoutubeView == null || AppManager.mPlayingListInfo == null)
					{
						return;
					}

					// True only when the stored id equals the current id and the stored playing
					// state equals the current one.
					boolean isUnchanged =
						(_videoId != null && _videoId.equals(AppManager.mPlayingListInfo.currentVideoInfo.id)) &&
						(!_videoId.equals(AppManager.mPlayingListInfo.currentVideoInfo.id) || _isBGPlaying == mPlayerYoutubeView.isPlaying());
							
					if (isUnchanged && mIsBackgroundServiceBoundCustom)
					{
						return;
					}

					_videoId = AppManager.mPlayingListInfo.currentVideoInfo.id;
					_isBGPlaying = mPlayerYoutubeView.isPlaying();

					createBackgroundServiceCustom();

					if (mIsBackgroundServiceBoundCustom)
					{
						Intent intent = new Intent(NotificationReceiver.NOTIFICATION_REFRESH_NOTIFICATION);
						LocalBroadcastManager.getInstance(MainActivity.this).sendBroadcast(intent);
					}
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}
		}, 1);

	}
	
	/**
	 * Toggles play and pause, then refreshes the notification, only when isAbleToDoOnAction allows
	 * it.
	 */
	public void onNotificationPlay()
	{
		try
		{
			if (isAbleToDoOnAction())
			{
				if (mPlayerYoutubeView != null)
				{
					if (mPlayerYoutubeView.isPlaying())
					{
						mPlayerYoutubeView.pause();
					}
					else
					{
						mPlayerYoutubeView.start();
					}
				}
				
				refreshNotificationState();
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	public void onNotificationNext()
	{
		try
		{
			if (isAbleToDoOnAction())
			{
				if (mPlayerYoutubeView != null)
				{
					mPlayerYoutubeView.doNext();
				}
				refreshNotificationState();
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/**
	 * becomeBG always allows notification actions. Otherwise they are blocked when the floating
	 * player is on and the screen is inactive, or when it is off and the activity is in the
	 * background. E.g. floating off with the activity in front is allowed.
	 */
	private boolean isAbleToDoOnAction()
	{
		boolean isPlayerActive = !_isScreenActive && AppManager.getEnableFloating();
		boolean isPlayerInActive = !IsInFront && !AppManager.getEnableFloating();
		return AppManager.getVersion().becomeBG || (!isPlayerActive && !isPlayerInActive);
	}
	
	/**
	 * Broadcasts the close request and marks the notification service as not running.
	 */
	public void closeNotificationState() {
		runInNextLoopUI(new Runnable() {

			@Override
			public void run() {
				try {
					Intent intent = new Intent(NotificationReceiver.NOTIFICATION_ACTION_CLOSE_PLAYER);
					LocalBroadcastManager.getInstance(MainActivity.this).sendBroadcast(intent);
					mIsBackgroundServiceBoundCustom = false;
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}
		}, 1);

	}

	public void onNotificationPre() {
		try
		{
			if (isAbleToDoOnAction())
			{
				if (mPlayerYoutubeView != null) 
				{
					mPlayerYoutubeView.doPrevious();					
				}
				refreshNotificationState();
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Tells the bottom player and every attached fragment that implements DataChangeListener that
	 * the list changed.
	 */
	public void notifyVideoListChanged()
	{
		try 
		{
			if (bottomPlayer != null)
			{
				bottomPlayer.notifySongListChanged();
			}
			
			FragmentManager fragmentManager = getSupportFragmentManager();
			int count = fragmentManager.getFragments().size();
			
			for (int n = 0; n < count; n++)
			{
				Fragment fragment = fragmentManager.getFragments().get(n);
				if (fragment instanceof DataChangeListener)
				{
					DataChangeListener frag = (DataChangeListener)fragment;
					frag.notifyDataSetChanged();		
				}
			}
			
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/**
	 * Keeps the screen on while a player is visible and either becomeBG is set with the activity
	 * in front, or the floating player is on; otherwise clears the flag.
	 */
	private void handleLockScreenEvent() {
		try
		{
			boolean isKeepScreen = AppManager.getVersion().becomeBG && mIsPlayerShowing && IsInFront;
			isKeepScreen = isKeepScreen || (mIsPlayerShowing && AppManager.getEnableFloating());
			
			if (!isKeepScreen)
			{
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			}
			else
			{
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/**
	 * Only in mini mode; the floating player is handled by its service, the in-activity one by
	 * showing its action header.
	 */
	public void showPlayerHeader() {
		try
		{
			if (mIsMiniPlayer)
			{
				if (AppManager.getEnableFloating())
				{
					doServiceAction("show_player_header");
				}
				else
				{
					findViewById(R.id.layout_player_action).setVisibility(View.VISIBLE);
				}
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	public void hidePlayerHeader()
	{
		try
		{
			if (mIsMiniPlayer)
			{
				if (AppManager.getEnableFloating())
				{
					doServiceAction("hide_player_header");
				}
				else
				{
					// INVISIBLE rather than GONE keeps the header's space in the layout.
					findViewById(R.id.layout_player_action).setVisibility(View.INVISIBLE);
				}
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
}
