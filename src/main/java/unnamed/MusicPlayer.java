/*
 * Plays the current track of the shared play queue in an embedded YouTube player, and drives queue
 * navigation, repeat, shuffle and full-screen orientation. When a track has no video id,
 * playVideo() runs a two-step lookup. A search request's callback asks for details on the hits,
 * and the details callback picks a video, records history and loads it. Both callbacks move to the
 * UI thread and share _httpGetFile and _videoListLoading, and a new playVideo() call ends any
 * pending request first. Player events feed back into doNext(false) at video end and refresh the
 * controller view on play or pause.
 */
package unnamed;

import android.app.Dialog;
import android.content.pm.ActivityInfo;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.dynamic.YouTubeParser;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.cytefen.freemusic.MainActivity;
import com.cytefen.freemusic.R;
import com.cytefen.freemusic.main.PlayerInfoView;
import com.cytefen.freemusic.main.LoadingPlayerView;
import com.cytefen.freemusic.main.PlayerApiControllerView;

import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

public final class MusicPlayer extends DetachSafeYouTubeFragment {
	private PlayerInfoView _playerBottomView;
	private LoadingPlayerView _busyView;
	private YouTubePlayer mYoutubePlayer;
	private HttpRequestThread _httpGetFile;
	private ViewGroup _layoutContainer;
	private View _viewReload;
	private PlayerApiControllerView _controller;

	/**
	 * Defaults that apply only until initSettings() replaces them with the stored settings.
	 */
	public AppConstants.ToggleState mShuffleType = AppConstants.ToggleState.Off;
	public AppConstants.RepeatMode mRepeatType = AppConstants.RepeatMode.RepeatAll;

	private static final int REQUEST_ERROR_DIALOG = 1;

	/**
	 * Playback starts at construction: stored shuffle and repeat settings are loaded first so
	 * later doNext() calls see them, then the queue's current track is played or looked up.
	 */
	public static MusicPlayer newInstance(ViewGroup layoutContainer, PlayerInfoView playerBottomView) {
		MusicPlayer musicPlayer = new MusicPlayer();
		musicPlayer._layoutContainer = layoutContainer;
		musicPlayer._playerBottomView = playerBottomView;
		musicPlayer.initSettings();
		musicPlayer.playVideo();
		return musicPlayer;
	}

	/**
	 * Must be set before any playback event or doNext() path that refreshes the controller, since
	 * those calls use it without a null check.
	 */
	public void setController(PlayerApiControllerView controller) {
		_controller = controller;
	}

	private void initSettings(){
		mShuffleType = com.google.android.gms.common.api.PlayerSettings.Store.getShuffleType();
		mRepeatType = com.google.android.gms.common.api.PlayerSettings.Store.getRepeatType();
	}
	
	/**
	 * Reads the track at the queue's current index rather than currentVideoInfo, then either looks
	 * it up or plays it.
	 */
	public void playVideo() {
		hideReloadView();
		Track track = AppManager.mPlayingListInfo.videoList.elementAt(AppManager.mPlayingListInfo.getCurrentIndex());
		// Ends any earlier lookup request before starting work for this track.
		if (_httpGetFile != null) {
			_httpGetFile.exit();
			_httpGetFile = null;
		}
		// A track without a video id needs a search first; the busy animation stays up until one
		// of the callbacks hides it.
		if (AppUtils.isNullOrEmpty(track.id)) {
			try{
				
				// Pauses the previous video while the search runs; any failure here is printed and
				// ignored.
				if (mYoutubePlayer != null)
					mYoutubePlayer.pause();
				
			}catch (Throwable ex) {ex.printStackTrace();}
			
			// e.g. artist "A" and title "B" give the query "A B".
			String keySearch = track.artist + " " + track.iTunesTitle;
			searchData(keySearch);
			
			showBusyAnimation();
		} else {
			hideBusyAnimation();
			playVideo(false);
		}
	}

	private TimerTask _task;

	private Timer _timer;
	private Vector<Track> _videoListLoading;
	/**
	 * Search callback: on the UI thread it clears _httpGetFile and parses the JSON into candidate
	 * tracks held in _videoListLoading. If there are any, it requests their details. A parse
	 * failure only hides the busy animation.
	 */
	ResultListener downloadCompleted = new ResultListener() {
		public void returnResult(Object sender, ResultListener.ResultCode resultType, byte[] data) {
			MainActivity.getInstance().runOnUiThread(new Runnable(){
				public void run() {
					if (resultType == ResultListener.ResultCode.Done) {
						try
						{
							_httpGetFile = null;
							String json = new String(data);
							Pair<String, Vector<Track>> searchResult = YouTubeParser.getVideoListInfo(json);
							_videoListLoading = searchResult.getValue();
							// With no results this hides the busy animation and skips ahead using
							// doNext(), which does nothing at the last track.
							if(_videoListLoading.size() > 0){
								loadVideosInfo();
							}else{
								//Nothing found, move to the next track
								hideBusyAnimation();
								doNext();
							}
						}catch (Throwable ex) {
							ex.printStackTrace();
							hideBusyAnimation();
						}
					}
					// On a network error a toast is shown and a reload overlay lets the user retry
					// by touching it.
					if (resultType == ResultListener.ResultCode.NetworkError) {
						_httpGetFile = null;
						hideBusyAnimation();
						AppUtils.showMessageToast(MainActivity.getInstance().getString(R.string.network_error));
						initReloadEvent();
					}
				}
			});
		}
	};
	
	/**
	 * Details callback: after the candidates are filled in, the first one with a non-empty title
	 * becomes the current song's video.
	 */
	ResultListener eventListenerDownloadVideosInfoCompleted = new ResultListener() {
		public void returnResult(Object sender, ResultListener.ResultCode resultType, byte[] data) {
			MainActivity.getInstance().runOnUiThread(new Runnable(){
				public void run() {
					if (resultType == ResultListener.ResultCode.Done) {
						try
						{
							_httpGetFile = null;
							String json = new String(data);
							YouTubeParser.populateVideosInfo(_videoListLoading, json);
							
							boolean hasNonLyricsVideoFound = false;
							Track currentSong = AppManager.mPlayingListInfo.videoList.elementAt(AppManager.mPlayingListInfo.getCurrentIndex());
							
							// Candidates are consumed from the front, so after the loop the list
							// holds only those after the chosen one.
							while(_videoListLoading.size() > 0){
								if(!AppUtils.isNullOrEmpty(_videoListLoading.elementAt(0).title)){
									YouTubeParser.populateVideoInfo(currentSong, _videoListLoading.elementAt(0));
									hasNonLyricsVideoFound = true;
									_videoListLoading.remove(0);
									break;
								}
								_videoListLoading.remove(0);
							}
							
							if(hasNonLyricsVideoFound){
								// Among the rest, the first title containing "lyrics" but not
								// "parody", ignoring case, is kept as a fallback. For example,
								// hits titled "", "Song", "Song Parody Lyrics" and "Song (Lyrics)"
								// pick "Song" to play and "Song (Lyrics)" as the fallback.
								for(Track track: _videoListLoading){
									if(!AppUtils.isNullOrEmpty(track.title) && !track.title.toLowerCase().contains("parody") && track.title.toLowerCase().contains("lyrics")){
										currentSong.videoInfoLyrics = track;
										break;
									}
								}
									
								// The play count and history are updated only once a video has
								// been chosen, before playback begins.
								AppManager.increaseNumOfPlays();
								com.google.android.gms.common.internal.PlayHistory.Store.addVideoToHistory(currentSong);
								MainActivity.getInstance().refreshHistoryData();
								
								playVideo(false);
								
							}else{
								//No usable video, move to the next track
								doNext();
							}
						}catch (Throwable ex) {
							ex.printStackTrace();
						}
						// Runs after every Done result, whether a video was chosen, the track was
						// skipped or the parse failed.
						hideBusyAnimation();
					}
					if (resultType == ResultListener.ResultCode.NetworkError) {
						_httpGetFile = null;
						AppUtils.showMessageToast(MainActivity.getInstance().getString(R.string.network_error));
						hideBusyAnimation();
						initReloadEvent();
					}
				}
			});
		}
	};
	
	/**
	 * The search URL template takes the encoded query and an empty second argument.
	 */
	private void searchData(String keySearch) {
		keySearch = AppUtils.encodeUrl(keySearch);
		String googleJsonUrl = String.format(AppManager.getConfig().youtubeSearchApiUrl, keySearch, "");
		_httpGetFile = new HttpRequestThread(googleJsonUrl, downloadCompleted);
		_httpGetFile.start();
	}
	
	/**
	 * Joins the candidate ids with commas for one details request, e.g. ids a, b and c give
	 * "a,b,c".
	 */
	private void loadVideosInfo(){
		String strVideoIds = "";
		for(Track track: _videoListLoading){
			if(strVideoIds == ""){
				strVideoIds = track.id;
			}else{
				strVideoIds += "," + track.id;
			}
		}
		String googleJsonUrl = String.format(AppManager.getConfig().youtubeSearchApiDetailsUrl, strVideoIds);
		_httpGetFile = new HttpRequestThread(googleJsonUrl, eventListenerDownloadVideosInfoCompleted);
		_httpGetFile.start();
	}
	
	/**
	 * Loads the video of the queue's currentVideoInfo, using its lyrics alternative when
	 * isLyricsSong is set; cueVideo prepares a video without starting it, while loadVideo starts
	 * it. With no player yet, initialization is started and the loop ends, and the load happens in
	 * the success callback. If loading on an existing player throws, the player is dropped and the
	 * next pass initializes a new one.
	 */
	private void playVideo(boolean cueVideo) {
		boolean isSuccess = false;
		while (AppManager.mPlayingListInfo != null && !isSuccess) {
			if (mYoutubePlayer == null) {
				String keyDeveloper = AppManager.getConfig().youtubeDeveloperKey;
				initialize(keyDeveloper, new YouTubePlayer.OnInitializedListener() {
					@Override
					public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult result) {
						try {
							// On failure the library's error dialog for the result is shown;
							// errors while showing it are printed and ignored.
							Dialog dialog = result.getErrorDialog(MainActivity.getInstance(), REQUEST_ERROR_DIALOG);
							dialog.show();
						} catch (Throwable ex) {
							ex.printStackTrace();
						}
					}

					@Override
					public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer youTubePlayer, boolean wasRestored) {
						mYoutubePlayer = youTubePlayer;
						mYoutubePlayer.setPlayerStyle(YouTubePlayer.PlayerStyle.DEFAULT);
						Track video = AppManager.mPlayingListInfo.currentVideoInfo;
						String videoId;
						if (video.isLyricsSong)
							videoId = video.videoInfoLyrics.id;
						else
							videoId = video.id;
						if (cueVideo)
							mYoutubePlayer.cueVideo(videoId, 0);
						else
							mYoutubePlayer.loadVideo(videoId, 0);
						// With the custom-layout flag the library leaves the full-screen layout to
						// the app, which reacts in the full-screen listener below.
						mYoutubePlayer.setFullscreenControlFlags(YouTubePlayer.FULLSCREEN_FLAG_CUSTOM_LAYOUT);
			
						// Stretches the fragment's view to fill its parent once the player exists.
						ViewGroup.LayoutParams params = getView().getLayoutParams();
						
						params.height = ViewGroup.LayoutParams.FILL_PARENT;
						params.width = ViewGroup.LayoutParams.FILL_PARENT;
						getView().setLayoutParams(params);
						// Listeners are attached only here, so only a player created through this
						// callback reports events.
						initEventListener();
					}
				});
				break;
			}

			try{
				Track video = AppManager.mPlayingListInfo.currentVideoInfo;
				String videoId;
				if (video.isLyricsSong)
					videoId = video.videoInfoLyrics.id;
				else
					videoId = video.id;
				if (cueVideo)
					mYoutubePlayer.cueVideo(videoId, 0);
				else
					mYoutubePlayer.loadVideo(videoId, 0);
				isSuccess = true;
			}catch(Throwable ex){
				mYoutubePlayer = null;
			}
		}
	}

	/**
	 * Pauses, then releases the player; errors from either call are printed and ignored.
	 */
	public void stop() {
		if (mYoutubePlayer != null) {
			try {
				mYoutubePlayer.pause();
				mYoutubePlayer.release();
			} catch (Throwable ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Returns false when there is no player or the query throws.
	 */
	public boolean isPlaying() {
		try {
			if (mYoutubePlayer != null) {
				return mYoutubePlayer.isPlaying();
			}	
		}catch (Throwable ex) {
			ex.printStackTrace();
		}
		
		return false;	
	}

	public void start() {
		try {
			if (mYoutubePlayer != null) {
				mYoutubePlayer.play();
			}	
		}catch (Throwable ex) {
			ex.printStackTrace();
		}
	}

	public void pause() {
		try {
			if (mYoutubePlayer != null) {
				mYoutubePlayer.pause();
			}	
		}catch (Throwable ex) {
			ex.printStackTrace();
		}
	}

	public void close() {
	}

	/**
	 * Picks the next track by mode and hands it to MainActivity.play(). Shuffle picks any index,
	 * including the current one. Otherwise the index advances and wraps to 0 after the last, e.g.
	 * size 3 and current 2 give 0. When isManualNext is false, as at video end, RepeatOne replays
	 * the current video and Off only refreshes the controller. An empty queue does nothing.
	 */
	public void doNext(boolean isManualNext) {
		try
		{
			VideoQueue queue = AppManager.mPlayingListInfo;
			if (queue.videoList.size() > 0) {
				int nextIndex = 0;
				int currentIndex = queue.getCurrentIndex();
				if(mShuffleType == AppConstants.ToggleState.On){
					nextIndex = new Random().nextInt(queue.videoList.size());
					queue.currentVideoInfo = queue.videoList.elementAt(nextIndex);
					MainActivity.getInstance().play(queue.currentVideoInfo, queue.videoList, false);
				}else if(mRepeatType == AppConstants.RepeatMode.RepeatAll){
					if(currentIndex < queue.videoList.size() - 1)
						nextIndex = currentIndex + 1;
					queue.currentVideoInfo = queue.videoList.elementAt(nextIndex);
					MainActivity.getInstance().play(queue.currentVideoInfo, queue.videoList, false);
				}else if(mRepeatType == AppConstants.RepeatMode.RepeatOne){
					if(!isManualNext){
						replay();
					}else{
						if(currentIndex < queue.videoList.size() - 1)
							nextIndex = currentIndex + 1;
						queue.currentVideoInfo = queue.videoList.elementAt(nextIndex);
						MainActivity.getInstance().play(queue.currentVideoInfo, queue.videoList, false);
					}
				}else{
					if(!isManualNext){
						_controller.updatePausePlay();
					}else{
						if(currentIndex < queue.videoList.size() - 1)
							nextIndex = currentIndex + 1;
						queue.currentVideoInfo = queue.videoList.elementAt(nextIndex);
						MainActivity.getInstance().play(queue.currentVideoInfo, queue.videoList, false);
					}
				}
			}	
		}catch (Throwable ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Advances one track without wrapping and without checking shuffle or repeat; used after
	 * failed lookups and unplayable videos.
	 */
	public void doNext(){
		

		int currentIndex = AppManager.mPlayingListInfo.getCurrentIndex();
		if (currentIndex < AppManager.mPlayingListInfo.videoList.size() - 1) {
			currentIndex += 1;
			AppManager.mPlayingListInfo.currentVideoInfo = AppManager.mPlayingListInfo.videoList.elementAt(currentIndex);
			MainActivity.getInstance().play(AppManager.mPlayingListInfo.currentVideoInfo, AppManager.mPlayingListInfo.videoList, false);
		}
	}

	/**
	 * Shuffle picks a random index; otherwise it steps back and wraps to the last track, e.g. size
	 * 4 and current 0 give 3.
	 */
	public void doPrevious(){
		try {
			if(AppManager.mPlayingListInfo.videoList.size() > 0){
				VideoQueue queue = AppManager.mPlayingListInfo;
				int currentIndex = queue.getCurrentIndex();
				if(mShuffleType == AppConstants.ToggleState.On){
					int nextIndex = new Random().nextInt(queue.videoList.size());
					queue.currentVideoInfo = queue.videoList.elementAt(nextIndex);
					MainActivity.getInstance().play(queue.currentVideoInfo, queue.videoList, false);
				}else{
					if (currentIndex > 0) {
						currentIndex -= 1;
					} else {
						currentIndex = AppManager.mPlayingListInfo.videoList.size() -1;
					}
					queue.currentVideoInfo = queue.videoList.elementAt(currentIndex);
					MainActivity.getInstance().play(queue.currentVideoInfo, queue.videoList, false);
				}	
			}
			
		}catch(Throwable ex){
			ex.printStackTrace();
		}
	}

	/**
	 * Calls play() on the existing player and refreshes the controller; without a player nothing
	 * happens.
	 */
	private void replay(){
		if (mYoutubePlayer != null){
			mYoutubePlayer.play();
			_controller.updatePausePlay();
		}
	}
	
	private void initEventListener() {
		mYoutubePlayer.setPlaybackEventListener(new YouTubePlayer.PlaybackEventListener() {

			@Override
			public void onStopped() {
				
			}

			@Override
			public void onSeekTo(int arg0) {

			}

			// Play and pause events refresh the controller so its button follows the player state.
			@Override
			public void onPlaying() {
				_controller.updatePausePlay();
			}

			@Override
			public void onPaused() {
				_controller.updatePausePlay();
			}

			@Override
			public void onBuffering(boolean arg0) {

			}
		});

		mYoutubePlayer.setPlayerStateChangeListener(new YouTubePlayer.PlayerStateChangeListener() {

			@Override
			public void onVideoStarted() {

			}

			// Each ended video advances as an automatic next, so the repeat and shuffle settings
			// apply.
			@Override
			public void onVideoEnded() {
				doNext(false);
			}

			@Override
			public void onLoading() {

			}

			@Override
			public void onLoaded(String videoId) {

			}

			// Only NOT_PLAYABLE is handled. The first time, a track with a lyrics alternative
			// switches to it and plays again; after that, or without one, the queue skips ahead.
			// Other errors are ignored.
			@Override
			public void onError(YouTubePlayer.ErrorReason errorReason) {
				try {
					if (errorReason.name() != null) {
						if (errorReason.name().equals("NOT_PLAYABLE")) {
							Track currentVideo = AppManager.mPlayingListInfo.videoList
									.elementAt(AppManager.mPlayingListInfo.getCurrentIndex());

							if (currentVideo.videoInfoLyrics != null && !currentVideo.isLyricsSong) {
								currentVideo.isLyricsSong = true;
								playVideo();
							} else {
								doNext();
							}
						}
					}
				}catch(Throwable ex){
					ex.printStackTrace();
				}
			}

			@Override
			public void onAdStarted() {

			}
		});

		mYoutubePlayer.setOnFullscreenListener(new YouTubePlayer.OnFullscreenListener() {

			// Once setFullScreen() has run, a callback reporting the stored state only clears
			// isRotationChanged. Entering full screen locks landscape unless setFullScreen()
			// caused it. Leaving releases the orientation, and leaving a full screen that
			// setFullScreen() did not just change schedules a collapse of the player.
			@Override
			public void onFullscreen(boolean isFullScreen) {
				if(_isInit && _isFullScreen == isFullScreen){
					isRotationChanged = false;
				}else{
					if (isFullScreen) {
						if(!isRotationChanged)
							MainActivity.getInstance().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
					} else {
						MainActivity.getInstance().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
						// Cleared so the delayed check in scheduleCollapse() can tell whether the
						// orientation changed after leaving full screen.
						MainActivity.getInstance().mIsOrientationChanged = false;
						if(_isFullScreen && !isRotationChanged)
							scheduleCollapse();
					}
					isRotationChanged = false;
					_isFullScreen = isFullScreen;
				}
			}
		});
	}


	/**
	 * Last full-screen state recorded by the full-screen listener.
	 */
	private boolean _isFullScreen;
	TimerTask _taskForOrientation;
	private Timer _timerForOrientation;

	// Collapses the player shortly after leaving full screen unless the orientation changed meanwhile
	private void scheduleCollapse() {
		// Cancels any pending check, so only the latest exit from full screen schedules one.
		if (_timerForOrientation != null) {
			_timerForOrientation.cancel();
			_timerForOrientation = null;
			_taskForOrientation.cancel();
			_taskForOrientation = null;
		}

		if (_timerForOrientation == null) {
			_timerForOrientation = new Timer();
			_taskForOrientation = new TimerTask() {
				@Override
				public void run() {
					// Runs on the timer's thread 100 ms later and clears its own timer. The
					// collapse is posted to the UI thread only if mIsOrientationChanged stayed
					// false in the meantime.
					if (_timerForOrientation != null) {
						_timerForOrientation.cancel();
						_timerForOrientation = null;
						_taskForOrientation.cancel();
						_taskForOrientation = null;
					}
					if (!MainActivity.getInstance().mIsOrientationChanged) {
						MainActivity.getInstance().runOnUiThread(new Runnable() {
							public void run() {
								MainActivity.getInstance().collapsePlayer();
							}
						});
					}
				}
			};
			_timerForOrientation.schedule(_taskForOrientation, 100);
		}
	}

	public void visibleFullScreenButton(boolean visible) {
		try{
			if (mYoutubePlayer != null) {
				mYoutubePlayer.setShowFullscreenButton(visible);
			}	
		}catch(Throwable ex){
			ex.printStackTrace();
		}
	}

	/**
	 * Reports false while no player exists, whatever the stored state.
	 */
	public boolean isFullScreen() {
		if (mYoutubePlayer != null) {
			return _isFullScreen;
		}

		return false;
	}

	/**
	 * _isInit becomes true at the first setFullScreen() change. isRotationChanged marks a
	 * full-screen change requested through setFullScreen(), so the listener does not force
	 * landscape for it.
	 */
	boolean _isInit = false;
	private boolean isRotationChanged = false;

	/**
	 * Asks the player to change full screen; without a player the call does nothing. After the
	 * first change, a request matching _isFullScreen only clears isRotationChanged, e.g.
	 * setFullScreen(true) while _isFullScreen is true.
	 */
	public void setFullScreen(boolean isFullScreen) {
		if (mYoutubePlayer != null) {
			if(_isInit && _isFullScreen == isFullScreen){
				isRotationChanged = false;
			}else{
				_isInit = true;
				isRotationChanged = true;
				try {
					mYoutubePlayer.setFullscreen(isFullScreen);
				} catch (Throwable ex) {
					ex.printStackTrace();
				}
			}
				
		}
	}

	public void hideBusyAnimation() {
		AppUtils.hideBusyAnimation(_layoutContainer, _busyView);
	}

	public void showBusyAnimation() {
		// The returned view is kept and passed back to both helpers on later calls.
		_busyView = AppUtils.showBusyAnimation(_layoutContainer, _busyView);
	}

	/**
	 * Replaces any earlier overlay with a fresh one. Touching it retries playVideo(), which
	 * removes the overlay, and returning false leaves the touch unconsumed.
	 */
	private void initReloadEvent() {
		try{
			LayoutInflater inflater = MainActivity.getInstance().getLayoutInflater();
			if (_viewReload != null) {
				_layoutContainer.removeView(_viewReload);
			}
			_viewReload = inflater.inflate(R.layout.reload_overlay_view, null);
	
			_layoutContainer.addView(_viewReload);
			_viewReload.setOnTouchListener(new View.OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
					playVideo();
					return false;
				}
			});
		}catch(Throwable ex){
			ex.printStackTrace();
		}
	}

	/**
	 * The view reference is kept after removal; initReloadEvent() removes it again before adding a
	 * new overlay.
	 */
	private void hideReloadView() {
		try{
			if (_viewReload != null) {
				_layoutContainer.removeView(_viewReload);
			}	
		}catch(Throwable ex){
			ex.printStackTrace();
		}
		
	}

	/**
	 * Cycles RepeatAll, RepeatOne, Off and back to RepeatAll, then stores the new mode.
	 */
	public void doRepeatAction(){
		if(mRepeatType == AppConstants.RepeatMode.RepeatAll)
			mRepeatType = AppConstants.RepeatMode.RepeatOne;
		else if(mRepeatType == AppConstants.RepeatMode.RepeatOne)
			mRepeatType = AppConstants.RepeatMode.Off;
		else
			mRepeatType = AppConstants.RepeatMode.RepeatAll;
		com.google.android.gms.common.api.PlayerSettings.Store.SavePlayerRepeatSetting(mRepeatType);
	}
	
	/**
	 * Toggles shuffle, then stores the new state.
	 */
	public void doShuffleAction(){
		if(mShuffleType == AppConstants.ToggleState.On)
			mShuffleType = AppConstants.ToggleState.Off;
		else
			mShuffleType = AppConstants.ToggleState.On;
		com.google.android.gms.common.api.PlayerSettings.Store.SavePlayerShuffleSetting(mShuffleType);
	}
}
