/*
 * Shows the music video player as system-alert overlay windows drawn over other apps, switching
 * between a full-size layout and a draggable mini player. onCreate builds the player view (an
 * iframe player or a custom one, chosen by the app version's player type) and an info view, adds
 * three windows (a close strip at the bottom, the main player window and a zero-size anchor at the
 * top left), then installs a string-command handler and a screen on/off receiver. State is shared
 * through the MainActivity singleton (player view, mini and showing flags) and AppManager's
 * playing list, and mode, orientation, resume and maximize changes all resize and rewire the
 * windows through updatePlayerLayoutIFrame. Dragging the player window down to the bottom edge and
 * releasing it closes the player.
 */
package com.cytefen.freemusic.services;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.common.internal.PlayHistory;
import com.cytefen.freemusic.MainActivity;
import com.cytefen.freemusic.R;
import com.cytefen.freemusic.main.PlayerIFrameView;
import com.cytefen.freemusic.main.PlayerInfoView;
import com.cytefen.freemusic.main.PlayerYoutubeView;
import com.cytefen.freemusic.views.ViewBannerAdsView;

import unnamed.AppConstants;
import unnamed.AppUtils;
import unnamed.Track;
import unnamed.AppManager;

public class PopupShowingService extends Service implements OnTouchListener {
	private WindowManager wm;
	private ViewGroup _mainView;
	private View _layoutPlayerClose;
	
	//player floating layout
	private LinearLayout _layoutPlayerVideoContent;
	/**
	 * Holds a reference to the main view's own layout params object from the last drag move, and
	 * is reapplied when the player is minimized so the mini player returns to where it was
	 * dropped.
	 */
	private WindowManager.LayoutParams _paramsPreviousMiniPlayer;
	private PlayerInfoView bottomPlayer;
	BroadcastReceiver mReceiver;
	//screen orientation
	private Configuration _config;
	/**
	 * Set once the mini player has been given its default position; onConfigurationChanged clears
	 * it while the full player shows, so the next minimize places it at the default spot again.
	 */
	boolean _isPlayerLayoutInitiated = false;
	/**
	 * Evaluated when the service instance is created, before onCreate: any player type other than
	 * Custom uses the iframe player view.
	 */
	boolean _playWithIFrame = AppManager.getVersion().playerType != AppConstants.PlayerSourceType.Custom.ordinal();
	/**
	 * True while a drag holds the window low enough that releasing it closes the player.
	 */
	private boolean _isPendingToClose;
	/**
	 * Screen position of the main window when a touch starts.
	 */
	private int originalXPos;
	private int originalYPos;
	/**
	 * Distance from the finger to that window corner, so during a move the corner follows the
	 * finger by the same offset.
	 */
	private float offsetX;
	private float offsetY;
	/**
	 * Set by the first move that passes the 1-pixel threshold; a release after movement is
	 * consumed so it does not also count as a click.
	 */
	private boolean moving;
	/**
	 * Zero-size window pinned at the window-manager origin; its screen location is the offset
	 * between raw touch coordinates and window-manager coordinates, such as a status bar above it.
	 */
	private View topLeftView;
	
	@Override
	public IBinder onBind(Intent arg0) {
		// Null refuses binding; the service is only started.
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Without a playing list no views or windows are created and the view fields stay null.
		if (AppManager.mPlayingListInfo == null)
			return;

		wm = (WindowManager) this.getSystemService(WINDOW_SERVICE);

		LayoutInflater inflater = (LayoutInflater) getApplicationContext()
				.getSystemService(LAYOUT_INFLATER_SERVICE);

		//init view container
		_mainView = (ViewGroup) inflater.inflate(R.layout.main_service, null);
		_layoutPlayerClose = inflater.inflate(R.layout.player_close, null);
		
		Track youtubeInfo = AppManager.mPlayingListInfo.currentVideoInfo;

		// The player view is stored on the MainActivity singleton so the activity and this service
		// drive the same instance.
		if(_playWithIFrame){
			MainActivity.getInstance().mPlayerYoutubeView = new PlayerIFrameView(getApplicationContext(), youtubeInfo);
		}else{
			MainActivity.getInstance().mPlayerYoutubeView = new PlayerYoutubeView(getApplicationContext(), youtubeInfo);
		}
		
		//init player info view
		bottomPlayer = new PlayerInfoView(getApplicationContext(), inflater, youtubeInfo);
		//get views
		ViewGroup containerLayout = (ViewGroup) _mainView
				.findViewById(R.id.service_view_container);

		ViewGroup bottombar = (ViewGroup) _mainView
				.findViewById(R.id.service_layout_player_bottom);

		// add youtube player layout
		AppUtils.setFullScreen(MainActivity.getInstance().mPlayerYoutubeView);
		
		// Height 0 with weight 1 makes the info view fill whatever height remains in its linear
		// layout.
		LinearLayout.LayoutParams playerParams = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, 0, 1);
		
		bottomPlayer.setLayoutParams(playerParams);
		// insert layout
		boolean isLandscape = MainActivity.getInstance().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
		// Bounds update is skipped here because the main view is not yet added to the window
		// manager; its window size comes from the params built below.
		updatePlayerLayoutIFrame(false, true);
		containerLayout.addView(MainActivity.getInstance().mPlayerYoutubeView);
		bottombar.addView(bottomPlayer);
		
		// Both variants use the screen width and player-area height; landscape also sets
		// FLAG_LAYOUT_IN_SCREEN, the same flag setNavVisibility toggles later. NOT_FOCUSABLE and
		// NOT_TOUCH_MODAL let keys and touches outside the overlay reach the app below.
		WindowManager.LayoutParams params = isLandscape ? 
				new LayoutParams(AppUtils.getScreenWidth(), AppUtils.getScreenHeightForPlayer(), WindowManager.LayoutParams.TYPE_SYSTEM_ALERT, LayoutParams.FLAG_HARDWARE_ACCELERATED | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | LayoutParams.FLAG_NOT_TOUCH_MODAL | LayoutParams.FLAG_NOT_FOCUSABLE , PixelFormat.TRANSLUCENT) : 
				new LayoutParams(AppUtils.getScreenWidth(), AppUtils.getScreenHeightForPlayer(), WindowManager.LayoutParams.TYPE_SYSTEM_ALERT, LayoutParams.FLAG_HARDWARE_ACCELERATED | LayoutParams.FLAG_NOT_TOUCH_MODAL | LayoutParams.FLAG_NOT_FOCUSABLE , PixelFormat.TRANSLUCENT);
				
		params.gravity = Gravity.TOP | Gravity.LEFT;
		params.x = 0;
		params.y = 0;
		int closeHeight = (int) getResources().getDimension(R.dimen.layout_close_height);
		
		
		WindowManager.LayoutParams closeLayoutParams = 
				isLandscape ? new LayoutParams(LayoutParams.MATCH_PARENT, closeHeight, WindowManager.LayoutParams.TYPE_SYSTEM_ALERT, LayoutParams.FLAG_HARDWARE_ACCELERATED | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | LayoutParams.FLAG_NOT_TOUCH_MODAL | LayoutParams.FLAG_NOT_FOCUSABLE , PixelFormat.TRANSLUCENT):
					new LayoutParams(LayoutParams.MATCH_PARENT, closeHeight, WindowManager.LayoutParams.TYPE_SYSTEM_ALERT, LayoutParams.FLAG_HARDWARE_ACCELERATED | LayoutParams.FLAG_NOT_TOUCH_MODAL | LayoutParams.FLAG_NOT_FOCUSABLE , PixelFormat.TRANSLUCENT);
		closeLayoutParams.gravity = Gravity.BOTTOM | Gravity.LEFT;
		closeLayoutParams.x = 0;
		closeLayoutParams.y = 0;
		// The close strip is added first, so the player window added next is stacked above it.
		wm.addView(_layoutPlayerClose, closeLayoutParams);
		wm.addView(_mainView, params);
		
		//add view at top left screen
		topLeftView = new View(this); 
		params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_SYSTEM_ALERT, LayoutParams.FLAG_NOT_TOUCH_MODAL | LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.TOP | Gravity.LEFT;
        params.x = 0;
        params.y = 0;
        // Zero size keeps the anchor invisible and untouchable; only its location is read, in
        // onTouch.
        params.width = 0;
        params.height = 0;
        wm.addView(topLeftView, params);
		//init events
		initEvents();

		//start as full player
		MainActivity.getInstance().mIsMiniPlayer = false;
		MainActivity.getInstance().mIsPlayerShowing = true;
		
		//increase number of plays
		if(!AppUtils.isNullOrEmpty(youtubeInfo.id)){
			AppManager.increaseNumOfPlays();
			PlayHistory.Store.addVideoToHistory(youtubeInfo);
			MainActivity.getInstance().refreshHistoryData();
		}
		
		//update home title
		updateHomeTitle();
		visibleBannerAds(AppManager.getVersion().showBannerAds);
		MainActivity.getInstance().refreshNotificationState();
		// The close strip stays hidden until a drag starts.
		visiblePlayerCloseLayout(false);
		
	}
	
	private void visibleBannerAds(boolean isVisible){
		try {
			ViewGroup bannerAdContainer = (ViewGroup) _mainView.findViewById(R.id.service_layout_player_bottom);
			View bannerAds = MainActivity.getInstance().getBannerAds();
			
			// With no banner view from MainActivity the method does nothing.
			if(bannerAds != null)
			{
				//visible layout
				isVisible = isVisible && AppManager.getVersion().becomeDL;
				
				// A view can have only one parent, so the shared banner is detached from wherever
				// it sits before addView, which would otherwise throw.
				ViewGroup parent = (ViewGroup) bannerAds.getParent();
				if(parent != null)
				{
					parent.removeView(bannerAds);
				}
				
				//find it in container
				if(bannerAdContainer != null ) 
				{
					// Removes banner views already in the bottom container before the shared one
					// is added.
					for (int i = 0; i < bannerAdContainer.getChildCount(); i++) {
						View childAt = bannerAdContainer.getChildAt(i);
						if(childAt instanceof ViewBannerAdsView)
						{
							bannerAdContainer.removeView(childAt);
						}
					}
				}
				
				if(bannerAds != null){
					bannerAdContainer.addView(bannerAds);
					bannerAds.setVisibility(isVisible ? ViewGroup.VISIBLE : ViewGroup.GONE);
				}
			
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	private void initEvents() {
		try {
			// Commands arrive as strings in msg.obj on this static handler, so any code holding
			// AppConstants.DO_ACTION_HANDLER can drive the overlay; it is bound to the looper of
			// the thread running onCreate, the main thread for a service.
			AppConstants.DO_ACTION_HANDLER = new Handler(new Handler.Callback() {
				@Override
				public boolean handleMessage(Message msg) {
					try {
						// A message with a null obj throws here and is caught below, so it is
						// ignored.
						String value = msg.obj.toString();
						if (value.equals("collapse_player")) {
							updatePlayerLayoutIFrame(true, false);
						} else if (value.equals("resume_player")) {
							resumePlayer();
						} else if (value.equals("lock_orientation")) {
							// Orientation is requested through the overlay windows' params, since
							// a service has no activity to rotate.
							setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
						}

						else if (value.equals("unlock_orientation")) {
							setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
						} 
						else if (value.equals("play_new_song")) {
							// Reads the track already current in the shared playing list.
							Track playingTrack = AppManager.mPlayingListInfo.currentVideoInfo;
							// Old media is released before the new track loads into the same
							// player view; the info view is refilled with resetData rather than
							// rebuilt.
							MainActivity.getInstance().mPlayerYoutubeView.cleanMediaPlayer();
							MainActivity.getInstance().mPlayerYoutubeView.updateNewVideo(playingTrack);
							bottomPlayer.resetData(playingTrack, false);
							
							//increase number of plays
							if(!AppUtils.isNullOrEmpty(playingTrack.id)){
								AppManager.increaseNumOfPlays();
								PlayHistory.Store.addVideoToHistory(playingTrack);
								MainActivity.getInstance().refreshHistoryData();
							}
							
							// update home title
							updateHomeTitle();
							MainActivity.getInstance().refreshNotificationState();
						}
						else if (value.equals("show_player_header")) {
							showPlayerHeader();
						}
						else if (value.equals("hide_player_header")) {
							hidePlayerHeader();
						}
					
					} catch (Exception ex) {
						ex.printStackTrace();
					}

					// Returning false lets Handler.handleMessage run as well, which does nothing
					// by default.
					return false;
				}
			});

			// Screen-off pauses the player and screen-on restarts it if it was playing.
			IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
			// Both screen actions share one receiver, which stays registered until onDestroy.
			filter.addAction(Intent.ACTION_SCREEN_OFF);
			mReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					try {
						String action = intent.getAction();
						// Each branch also checks the activity singleton, so the broadcast is
						// ignored when no activity instance exists.
						if (action.equals(Intent.ACTION_SCREEN_OFF)
								&& MainActivity.getInstance() != null) {
							MainActivity.getInstance().inactiveScreen();
						} else if (action.equals(Intent.ACTION_SCREEN_ON)
								&& MainActivity.getInstance() != null) {
							MainActivity.getInstance().activeScreen();
						}
					} catch (Throwable t) {
						t.printStackTrace();
					}
				}
			};
			registerReceiver(mReceiver, filter);
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		try {
			unregisterReceiver(mReceiver);

			if (_mainView != null) {
				// The anchor is removed together with the main window because both are added in
				// the same onCreate path.
				wm.removeView(_mainView);
				wm.removeView(topLeftView);
				_mainView = null;
				topLeftView = null;
			}
			
			if (_layoutPlayerClose != null) {
				wm.removeView(_layoutPlayerClose);
				_layoutPlayerClose = null;
			}

		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		try {
			// On press, record where the window sits and how far the finger is from its corner,
			// and show the close strip.
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
			    float x = event.getRawX();
			    float y = event.getRawY();

				moving = false;

				int location[] = new int[2];
				_mainView.getLocationOnScreen(location);
				originalXPos = location[0];
				originalYPos = location[1];
				// Example: window corner at screen (100, 300) and finger at (150, 320) give
				// offsets (-50, -20).
				offsetX = originalXPos - x;
				offsetY = originalYPos - y;

				MainActivity.getInstance().mPlayerYoutubeView.setDragging(true);
				visiblePlayerCloseLayout(true);

			} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
				int location[] = new int[2];
				// The anchor location converts screen coordinates to window-manager ones: with the
				// anchor at (0, 24), a finger moved to (170, 400) gives newX 120, newY 380 and
				// params (120, 356) in mini mode.
				topLeftView.getLocationOnScreen(location);
				
				float x = event.getRawX();
				float y = event.getRawY();
				
				WindowManager.LayoutParams params = (WindowManager.LayoutParams) _mainView
						.getLayoutParams();
				
				int newX = (int) (offsetX + x);
				int newY = (int) (offsetY + y);

				// Movement under 1 pixel on both axes before any real move is not a drag, so the
				// event is left for click handling.
				if (Math.abs(newX - originalXPos) < 1
						&& Math.abs(newY - originalYPos) < 1 && !moving) {
					return false;
				}

				// The full player moves only vertically, pinned to x 0; the mini player moves
				// freely.
				if(MainActivity.getInstance().mIsMiniPlayer)
					params.x = newX - location[0];
				else
					params.x = 0;
				params.y = newY - location[1];
				
				//highlight if go down
				if(params.y >= AppUtils.getScreenHeightForPlayer() - _mainView.getHeight()){
					highlightPlayerCloseLayout(true);
					_isPendingToClose = true;
				}
				else{
					highlightPlayerCloseLayout(false);
					_isPendingToClose = false;
				}
						
				wm.updateViewLayout(_mainView, params);

				_paramsPreviousMiniPlayer = params;

				moving = true;
			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				MainActivity.getInstance().mPlayerYoutubeView.setDragging(false);
				visiblePlayerCloseLayout(false);
				
				// Closing follows the last move's position, and the flag is cleared so a later
				// plain tap cannot close.
				if(_isPendingToClose){
					closePlayer();
				}
				_isPendingToClose = false;
				// moving, so ignore click action
				if (moving) {
					return true;
				}
			}
		} catch(Throwable t){
			t.printStackTrace();
		}

		// Unconsumed events fall through to the view's own onTouchEvent.
		return false;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// visibleLayout reads this to pick the landscape window size; before the first change it
		// is null and the portrait size is used.
		_config = newConfig;

		try {
			// set visible navigation bar
			if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
				setNavVisibility(false);
			else
				setNavVisibility(true);

			// The layout is rebuilt only while the player is showing.
			if (MainActivity.getInstance().mIsPlayerShowing) {

				// reset mini player position when not in mini mode
				if (!MainActivity.getInstance().isMiniPlayer())
					_isPlayerLayoutInitiated = false;
				doConfigurationChanged(newConfig, false);
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}
	/**
	 * setNavVisibility sets this flag (FLAG_LAYOUT_IN_SCREEN) on the main window for false and
	 * clears it for true.
	 */
	private static final int  NAVIGATION_BAR_HIDDEN = WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
	/**
	 * isMinimize picks the mode; isSkipLayoutUpdateBounds is true only from onCreate and leaves
	 * the main window's size untouched.
	 */
	private void updatePlayerLayoutIFrame(boolean isMinimize, boolean isSkipLayoutUpdateBounds) {
		
		// Written first so initPlayerLayout at the end sees the new mode.
		MainActivity.getInstance().mIsMiniPlayer = isMinimize;
		
		try {
			boolean isLandscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
			if (isLandscape) {
				setNavVisibility(false);
			} else {
				setNavVisibility(true);
			}

			// get views

			ViewGroup containerLayout = (ViewGroup) _mainView
					.findViewById(R.id.service_view_container);
			View layoutPlayerBottom = _mainView
					.findViewById(R.id.service_layout_player_bottom);
			View layoutPlayerAction = _mainView
					.findViewById(R.id.service_layout_player_action);

			

			_layoutPlayerVideoContent = getLayoutPlayerContent();
			LinearLayout.LayoutParams videoWrapperParams = (LinearLayout.LayoutParams) _layoutPlayerVideoContent
					.getLayoutParams();
			ViewGroup.LayoutParams youtubeParams = containerLayout
					.getLayoutParams();

			// set mini player for youtube
			if (MainActivity.getInstance().mPlayerYoutubeView != null)
				MainActivity.getInstance().mPlayerYoutubeView
						.setPlayerController(isMinimize);

			// visible docked panel
			visibleLayout(isMinimize, isSkipLayoutUpdateBounds);

			if (isMinimize) {
				//unlock rotation for mini player
				if (MainActivity.getInstance().mPlayerYoutubeView != null)
					MainActivity.getInstance().mPlayerYoutubeView.setIsRotationLocked(false);
				
				// hide info layout
				layoutPlayerBottom.setVisibility(View.GONE);
				// In mini mode the action row is shown instead of the info layout.
				layoutPlayerAction.setVisibility(View.VISIBLE);

				// set mini size for youtube player view
				youtubeParams.height = AppUtils.getMiniplayerHeight();
				youtubeParams.width = AppUtils.getMiniplayerWidth();

				videoWrapperParams.width = AppUtils.getMiniplayerWidth();

				// Returns the mini player to its last dragged position; before any drag the
				// default from initPlayerLayout applies.
				if (_paramsPreviousMiniPlayer != null) {
					wm.updateViewLayout(_mainView, _paramsPreviousMiniPlayer);
				}

				// update params
				_layoutPlayerVideoContent
						.setLayoutParams(videoWrapperParams);
				_layoutPlayerVideoContent.setClickable(true);
				// The mini player is dragged by its video wrapper, with touches handled in
				// onTouch.
				_layoutPlayerVideoContent.setOnTouchListener(this);

				// update youtube player
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
				// Buttons are hooked on each minimize; setting a listener again replaces the
				// previous one.
				initPlayerEvents();
				MainActivity.getInstance().mPlayerYoutubeView.setFullScreen(false);
				
				//visible banner ads
				MainActivity.getInstance().visibleBannerAds();
			} else {
				layoutPlayerBottom.setVisibility(View.VISIBLE);
				layoutPlayerAction.setVisibility(View.GONE);

				// Landscape full player hides the header and goes full screen; portrait shows the
				// header only while the activity is in front.
				if(isLandscape){
					visibleActionBar(false);
					MainActivity.getInstance().mPlayerYoutubeView.setFullScreen(true);
				}
				else{
					visibleActionBar(MainActivity.getInstance().IsInFront);	
				}
				
				// set full size for youtube player view
				youtubeParams.height = isLandscape
						? AppUtils.getScreenHeightForPlayer()
						: AppUtils.getPlayerHeightPortrait();
				youtubeParams.width = isLandscape ? LayoutParams.MATCH_PARENT
						: AppUtils.getScreenWidth();

				videoWrapperParams.width = isLandscape ? LayoutParams.MATCH_PARENT
						: AppUtils.getScreenWidth();

				// update params
				_layoutPlayerVideoContent
						.setLayoutParams(videoWrapperParams);

				//init event on view
				if(!MainActivity.getInstance().IsInFront){
					View view =  MainActivity.getInstance().mPlayerYoutubeView.getMoveView();
					if(view != null){
						view.setOnTouchListener(this);
					}
				}
				
				//set visible banner
				visibleBannerAds(AppManager.getVersion().showBannerAds);
			}
			
			//update display lock rotation
			if(MainActivity.getInstance().mPlayerYoutubeView != null && MainActivity.getInstance().mPlayerYoutubeView.getController() != null){
				MainActivity.getInstance().mPlayerYoutubeView.getController().displayLockRotationButton();
			}
			
			containerLayout.setLayoutParams(youtubeParams);
			_layoutPlayerVideoContent.setLayoutParams(videoWrapperParams);

			// Runs after the mini sizes are applied, and sets the default position only while
			// _isPlayerLayoutInitiated is false.
			initPlayerLayout();
			
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	private void visibleLayout(boolean isMiniPlayer,
			boolean isSkipLayoutUpdateBounds) {
		boolean isActivityInFront = MainActivity.getInstance().IsInFront;

		View layoutTitle = _mainView.findViewById(R.id.service_layout_header);
		View layoutPlayerBottom = _mainView
				.findViewById(R.id.service_layout_player_bottom);

		// Header and bottom info show only for the full player with the activity in front.
		layoutTitle.setVisibility(!isMiniPlayer && isActivityInFront ? View.VISIBLE
				: View.GONE);
		layoutPlayerBottom.setVisibility(isMiniPlayer || !isActivityInFront ? View.GONE
				: View.VISIBLE);

		if (!isSkipLayoutUpdateBounds) {
			WindowManager.LayoutParams params = (WindowManager.LayoutParams) _mainView
					.getLayoutParams();

			int height, width;
			if (isMiniPlayer) {		
				params.width = AppUtils.getMiniplayerWidth();
				// Mini window height adds pointToPixels(34) to the mini video height.
				params.height = AppUtils.getMiniplayerHeight() + AppUtils.pointToPixels(34);
			} else {
				// Landscape is judged from the last config passed to onConfigurationChanged, not
				// from the current resources.
				if (_config != null
						&& _config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
					width = AppUtils.getScreenWidth();
					height = AppUtils.getScreenHeightForPlayer();
					
					params.width = width;
					params.height = height;
				} else {
					// portrait
					height = isActivityInFront ? AppUtils.getScreenHeightForPlayer()
							: AppUtils.getPlayerHeightPortrait();
					params.width = AppUtils.getScreenWidth();
					params.height = height;
				}
			}

			wm.updateViewLayout(_mainView, params);
		}
	}

	private LinearLayout getLayoutPlayerContent() {
		return (LinearLayout) _mainView
				.findViewById(R.id.service_layout_player_video);
	}

	/**
	 * Re-applies the current mode with a full bounds update, for the resume_player command.
	 */
	private void resumePlayer() {
		updatePlayerLayoutIFrame(MainActivity.getInstance().mIsMiniPlayer, false);
	}

	/**
	 * Default mini position is x = screen width - mini width - pointToPixels(24) and y = half the
	 * player-area height; e.g. 1080, 480 and 72 px give x 528, and 1800 gives y 900.
	 */
	private void initPlayerLayout() {
		if (MainActivity.getInstance().mIsMiniPlayer) {

			WindowManager.LayoutParams params = (WindowManager.LayoutParams) _mainView
					.getLayoutParams();

			if (!_isPlayerLayoutInitiated) {
				_isPlayerLayoutInitiated = true;

				int x = AppUtils.getScreenWidth() - AppUtils.getMiniplayerWidth() - AppUtils.pointToPixels(24);
				int y = (AppUtils.getScreenHeightForPlayer() / 2);
				params.x = x;
				params.y = y;

				wm.updateViewLayout(_mainView, params);
			}
		}
	}

	private void initPlayerEvents() {
		// hook max button
		View expandButton = _mainView.findViewById(R.id.service_btn_player_maximize);
		expandButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Maximize returns to the full layout and resizes the window.
				updatePlayerLayoutIFrame(false, false);
			}
		});
		
		//hook close button
		View closeButton = _mainView.findViewById(R.id.service_btn_close_player);
		closeButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// Closing is delegated to MainActivity.closePlayer, the same call
					// drag-to-close uses.
					MainActivity.getInstance().closePlayer();
				} catch (Throwable t) {
					t.printStackTrace();
				}
			}
		});

	}
	
	private void visibleActionBar(boolean show){
		_mainView.findViewById(R.id.service_layout_header).setVisibility(show ? View.VISIBLE : View.GONE);
	}

	/**
	 * For the full player, landscape turns full screen on and portrait turns it off; the layout is
	 * then rebuilt in the current mode.
	 */
	public void doConfigurationChanged(Configuration newConfig,
			boolean isSkipLayoutUpdateBounds) {
		try {
			if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
				// always full screen in landscape
				if (MainActivity.getInstance().mPlayerYoutubeView != null
						&& !MainActivity.getInstance().isMiniPlayer())
					MainActivity.getInstance().mPlayerYoutubeView
							.setFullScreen(true);
			} else {
				if (MainActivity.getInstance().mPlayerYoutubeView != null
						&& !MainActivity.getInstance().isMiniPlayer())
					MainActivity.getInstance().mPlayerYoutubeView
							.setFullScreen(false);
			}

			updatePlayerLayoutIFrame(MainActivity.getInstance().isMiniPlayer(), false);
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	/**
	 * Writes the mode to both overlay windows' screenOrientation; both windows must already be
	 * added.
	 */
	private void setRequestedOrientation(int mode) {
		WindowManager.LayoutParams paramsMainLayout = (WindowManager.LayoutParams) _mainView
				.getLayoutParams();
		paramsMainLayout.screenOrientation = mode;
		wm.updateViewLayout(_mainView, paramsMainLayout);

		WindowManager.LayoutParams paramsCloseLayout = (WindowManager.LayoutParams) _layoutPlayerClose
				.getLayoutParams();
		paramsCloseLayout.screenOrientation = mode;
		wm.updateViewLayout(_layoutPlayerClose, paramsCloseLayout);

	}
	
	public void setNavVisibility(boolean visible) {

		try {
			
			WindowManager.LayoutParams paramsMainLayout = (WindowManager.LayoutParams) _mainView
					.getLayoutParams();
			// Before the view has window params nothing happens; once set, the window is updated
			// at once.
			if(paramsMainLayout != null)
			{
				
				
				if (!visible) {		
					paramsMainLayout.flags |= NAVIGATION_BAR_HIDDEN;
				} else {
					paramsMainLayout.flags &= ~NAVIGATION_BAR_HIDDEN;
				}
				
			    wm.updateViewLayout(_mainView, paramsMainLayout);
			}
			
	    } catch (Throwable t) {
	            t.printStackTrace();
	    }
	}

	public void updateHomeTitle() {
		try {
			//hook title
			View backZoomTitle = _mainView.findViewById(R.id.service_layout_header_left);
			// Tapping the header's left area collapses the player through MainActivity.
			backZoomTitle.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					
					MainActivity.getInstance().collapsePlayer();
				}
			});
			
			//title
			setTitle(AppManager.mPlayingListInfo.currentVideoInfo.getTitle());
			
			//right title
			setRightTitle();
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	public void setTitle(String title) {
		TextView txtTitle = (TextView) _mainView.findViewById(R.id.service_text_view_title);
		// Title width is capped at screen width minus pointToPixels(74).
		txtTitle.setMaxWidth(AppUtils.getScreenWidth() - AppUtils.pointToPixels(74));
		txtTitle.setText(title);
	
	}
	
	/**
	 * One listener instance is reused each time setRightTitle re-hooks the action icon.
	 */
	private View.OnClickListener selectPlayerOptionListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			//set value to tag for using in callback
			v.setTag(AppManager.mPlayingListInfo.currentVideoInfo);

			//call method
			AppManager.showVideoMenu(v, AppConstants.ListType.Normal, null, true);
		}
	};
	public void setRightTitle() {
		View imgRightAction = _mainView.findViewById(R.id.service_image_view_action);
		View imgAction = _mainView.findViewById(R.id.service_image_view_playlist);
		
		imgRightAction.setOnClickListener(selectPlayerOptionListener);
		// Toggles the info view's controls; with no info view the tap is ignored.
		imgAction.setOnClickListener(new View.OnClickListener() {
		
			@Override
			public void onClick(View v) {
				if(bottomPlayer != null){
					bottomPlayer.changeVisibleControl();
				}
			}
		});
		
	}

	public void showPlayerHeader() {
		try
		{
			View layoutPlayerAction = _mainView.findViewById(R.id.service_layout_player_action);
			layoutPlayerAction.setVisibility(View.VISIBLE);
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}
	
	public void hidePlayerHeader() {
		try
		{
			View layoutPlayerAction = _mainView.findViewById(R.id.service_layout_player_action);
			// INVISIBLE rather than GONE keeps the row's space, so hiding does not shift the
			// layout.
			layoutPlayerAction.setVisibility(View.INVISIBLE);
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}
	
	private void highlightPlayerCloseLayout(boolean highlight) {
		try {
			// The background switches to the highlight colour while the drag is in the close zone.
			if(highlight)
				_layoutPlayerClose.setBackgroundResource(R.color.bg_layout_close_highlight);
			else
				_layoutPlayerClose.setBackgroundResource(R.color.bg_layout_close);
			
		} catch (Throwable t) {
			t.printStackTrace();
		}
		
	}

	private void visiblePlayerCloseLayout(boolean visible) {
		try {
			_layoutPlayerClose.setVisibility(visible ? View.VISIBLE : View.GONE);
			
		} catch (Throwable t) {
			t.printStackTrace();
		}
		
	}
	
	/**
	 * Used by drag-to-close in onTouch; errors are only logged.
	 */
	private void closePlayer() {
		try {
			MainActivity.getInstance().closePlayer();
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}
	
}
