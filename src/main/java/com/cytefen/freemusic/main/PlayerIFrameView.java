/*
 * Plays the current queue track in an embedded web page and steers that page by loading
 * `javascript:` URLs. The page answers through alert() calls carrying JSON with "action" and
 * "result" fields, which onJsAlert parses to update progress, duration, quality list and
 * readiness, and to move through the queue. The track comes from AppManager.mPlayingListInfo. When
 * it has no video id, a search request and then a details request run on HttpRequestThread, fill
 * the track in and call loadNewVideo again. _isPlayerReady decides whether playVideo reloads the
 * whole page or starts the new id in the page already loaded, and queue moves set the shared
 * queue's currentVideoInfo before handing playback to MainActivity.play.
 */
package com.cytefen.freemusic.main;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.android.gms.common.internal.PlayHistory;
import com.google.android.gms.dynamic.YouTubeParser;
import com.cytefen.freemusic.MainActivity;
import com.cytefen.freemusic.R;

import java.util.ArrayList;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import org.json.JSONObject;

import unnamed.AppConstants;
import unnamed.AppManager;
import unnamed.AppUtils;
import unnamed.HttpRequestThread;
import unnamed.Pair;
import unnamed.ResultListener;
import unnamed.Track;
import unnamed.VideoQueue;

/**
 * Player view whose playback lives in a WebView; all control calls are fire-and-forget JS calls,
 * and all state reported by the page arrives later through onJsAlert.
 */
public class PlayerIFrameView extends IPlayerView
{
	private ViewGroup containerView;
	private WebView _player;
	/**
	 * Reflects the last command sent or the last "playing" report, not a value polled from the
	 * page.
	 */
	private boolean _isPlaying = true;
	/**
	 * Gates start and pause. It is set at construction when autoplay is supported; otherwise it is
	 * set only when the page first reports "playing".
	 */
	private boolean _isPlayingStarted;
	private boolean _isMiniPlayer;
	/**
	 * When true, playVideo reuses the loaded page via startVideo. It is set by the onPlayerReady
	 * or "playing" messages.
	 */
	private boolean _isPlayerReady;
	/**
	 * Search results held between the search callback and the details callback, consumed from the
	 * front.
	 */
	private Vector<Track> _videoListLoading;
	/**
	 * The single request in flight; loadNewVideo exits it before starting another, and the
	 * callbacks null it once they finish.
	 */
	private HttpRequestThread _httpRequest;
	/**
	 * Milliseconds; 0 until the page reports a duration for the current track.
	 */
	private int _duration;
	public PlayerYoutubeControllerView _controller;
	private LoadingView _busyView;
	public int mPosition;
	private Track playingVideo;
	public AppConstants.ToggleState mShuffleType;
	public AppConstants.RepeatMode mRepeatType = AppConstants.RepeatMode.RepeatAll;
	public boolean mIsRotationLocked = false;
	private boolean isFullScreen;
	public boolean mIsNetworkError;
	/**
	 * Filled once per track from the first getPlaybackQuality report; updateNewVideo clears it so
	 * the next track reports afresh.
	 */
	private ArrayList<String> _qualities = new ArrayList<String>();
	/**
	 * Starts from the stored preference and is then overwritten by the page's report or by
	 * setQuality.
	 */
	private String _selectedQuality = AppManager.getQualityIFrame();
	public boolean mIsQualityHD;
	/**
	 * setMediaPlaybackRequiresUserGesture exists from API 17. This flag picks the autoplay page
	 * variant and marks playback as started at once.
	 */
	private boolean _isSupportAutoPlay = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1);
	
	/**
	 * The NewApi warning is suppressed because the API 17 call below runs only when
	 * _isSupportAutoPlay is true.
	 */
	@SuppressLint("NewApi")
	public PlayerIFrameView(Context context, Track video) 
	{
		super(context);
		this.playingVideo = video;
		
		if (this.containerView == null) 
		{
			// Restores the shuffle and repeat modes saved by doShuffleAction and doRepeatAction.
			this.mShuffleType = com.google.android.gms.common.api.PlayerSettings.Store.getShuffleType();
			this.mRepeatType = com.google.android.gms.common.api.PlayerSettings.Store.getRepeatType();
			this.containerView = (ViewGroup)MainActivity.getInstance().getLayoutInflater().inflate(R.layout.player_webview, null);
			this._controller = new PlayerYoutubeControllerView(getContext());
			this.mPosition = 0;
			
			_player = (WebView)this.containerView.findViewById(R.id.web_view);

			// Returning false from shouldOverrideUrlLoading keeps every navigation inside this
			// WebView.
			_player.setWebViewClient(new WebViewClient()
			{
			    @Override
			    public boolean shouldOverrideUrlLoading(WebView view, String url)
			    {
			        return false;
			    }
			    
			    @Override
			    public void onPageFinished(WebView view, String url) 
			    {
			    }
			    
				// A page load failure hides the page and spinner, sets mIsNetworkError and lets
				// the controller show its error state; any exception here is only logged.
				@Override
			    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) 
			    {
			    	try { 
			    		mIsNetworkError = true;
			    		hideBusyAnimation();
			    		_player.setVisibility(View.INVISIBLE);
			    		_controller.updateNetworkError();
			    	} catch (Throwable ex) { ex.printStackTrace(); } 
			    }
			});
			
			// alert() from the page is the message channel back to Java; every message must be a
			// JSON object with an "action" key.
			_player.setWebChromeClient(new WebChromeClient()
			{
		        @Override
		        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
		            // Confirming first lets the page's alert return even when parsing below fails,
		            // and returning true suppresses any dialog.
		            result.confirm();
		            
		            try
		            {
		            	JSONObject jsonMessage = new JSONObject(message);
		            	String action = jsonMessage.getString("action");
		            	if (action.equals("getCurrentPosition"))
		            	{
		            		// The position arrives in seconds as a decimal, e.g. "12.5" gives
		            		// 12500 ms for the controller's progress bar.
		            		int miliSeconds = (int)(Float.parseFloat(jsonMessage.getString("result")) * 1000);
		            		_controller.setProgress(miliSeconds);
		            	}
		            	else if (action.equals("getDuration"))
		            	{
		            		// Read as a whole number of seconds and scaled to ms, e.g. "215" gives
		            		// 215000.
		            		_duration = Integer.parseInt(jsonMessage.getString("result"));
		            		_duration = _duration * 1000;
		            	}
		            	else if (action.equals("onPlayerStateChange"))
		            	{
		            		String state = jsonMessage.getString("result");
		            		if (state.equals("ended"))
		            		{
		            			// A natural end passes false, so RepeatOne replays and Off stops,
		            			// while RepeatAll and shuffle still advance.
		            			doNext(false);
		            		}
		            		else if (state.equals("playing"))
		            		{
		            			// A "playing" report also counts as ready and started, so start
		            			// and pause work even on the manual page variant.
		            			_isPlayerReady = true;
		            			_isPlayingStarted = true;
		            			_isPlaying = true;
		            			
		            			_controller.show();
		            			_controller.updatePausePlay();
		            			MainActivity.getInstance().hideGuidelineForPlaying();
		            			hideBusyAnimation();
		            		}
		            	}
		            	else if (action.equals("getPlaybackQuality"))
		            	{
		            		// Only the first report per track is kept; a result such as "x,y"
		            		// yields two entries for the controller's quality menu.
		            		if (_qualities == null || _qualities.size() == 0)
		            		{
		            			_qualities = new ArrayList<String>();
		            			String[] array = jsonMessage.getString("result").split("[,]");
		            			for (String item : array)
		            			{
		            				_qualities.add(item);
		            			}
		            		}
		            	}
		            	else if (action.equals("getSelectedPlaybackQuality"))
		            	{
		            		_selectedQuality = jsonMessage.getString("result");
		            	}
		            	else if (action.equals("onPlayerReady"))
		            	{
		            		// The guard keeps a repeated ready message from showing the guideline
		            		// again.
		            		if (jsonMessage.getString("result").equals("true") && _isPlayerReady == false)
		            		{
		            			_isPlayerReady = true;
		            			MainActivity.getInstance().showGuidelineForPlaying();
		            			hideBusyAnimation();
		            		}
		            	}
		            	else if (action.equals("onPlayerError"))
		            	{
		            		// On the first error for a track that has a lyrics alternative, switch
		            		// to that alternative once, marked by isLyricsSong. Otherwise doNext()
		            		// advances only if the track is not the last.
		            		if (playingVideo.videoInfoLyrics != null && playingVideo.isLyricsSong == false)
		            		{
		            			playingVideo.isLyricsSong = true;
		            			playVideo(playingVideo.videoInfoLyrics.id);
		            		}
		            		else
		            		{
		            			doNext();
		            		}
		            	}
		            	else if (action.equals("onPlayerNetworkError")) 
		            	{
		            		try { 
		            			mIsNetworkError = true;
		            			hideBusyAnimation();
		            			_player.setVisibility(View.INVISIBLE);
		            			_controller.updateNetworkError();
		            		} catch (Throwable ex) { ex.printStackTrace(); } 
		            	}
		            }
		            catch (Throwable ex)
		            {
		            	ex.printStackTrace();
		            }
		           
		            return true;
		        }
		    });

			// With autoplay the page plays without a tap, so playback is treated as started and
			// commands may be sent before "playing" is reported.
			if (_isSupportAutoPlay) 
			{
				_isPlayingStarted = true;
				_player.getSettings().setMediaPlaybackRequiresUserGesture(false);
			}
			_player.getSettings().setJavaScriptEnabled(true);
			
        	// Any touch on the content shows the controls; returning false lets the touch still
        	// reach the WebView.
        	containerView.findViewById(R.id.layout_content).setOnTouchListener(new View.OnTouchListener() 
            {   
                @Override
                public boolean onTouch(View v, MotionEvent event) 
                {
                	_controller.show();
                	return false;
                }
            });
        	
			// Attaches the controller in full-size (non-mini) mode before the first track loads.
			setPlayerController(false);
			
			_controller.setSongTitle(playingVideo.getTitle());
			loadNewVideo();
			showBusyAnimation();
		}
		
		// Runs outside the null check, so the inflated layout is always made full screen and
		// added.
		AppUtils.setFullScreen(containerView);
		this.addView(containerView);
	}
	
	/**
	 * Plays the queue's current track, or, when it has no usable id yet, searches for it by artist
	 * and title. The search callbacks come back here once the track is filled in.
	 */
	private void loadNewVideo()
	{
		Track item = AppManager.mPlayingListInfo.videoList.elementAt(AppManager.mPlayingListInfo.getCurrentIndex());
		// Only one lookup may run at a time, so a pending request for a previous track is stopped.
		if(_httpRequest != null)
		{
			_httpRequest.exit();
			_httpRequest = null;
		}
		showBusyAnimation();
		
		// isLyricsSong switches to the id of the lyrics alternative chosen in the details
		// callback.
		String videoId = item.isLyricsSong ? item.videoInfoLyrics.id : item.id;
		if (AppUtils.isNullOrEmpty(videoId))
		{
			try
			{
				// Stops the old track while the search runs; a failure here must not block the
				// search.
				pause();
			}
			catch (Throwable ex)
			{
				ex.printStackTrace();
			}
			
			// For example, artist "A" and a title that AppUtils.standardTitle turns into "B" give
			// the query "A B".
			String query = item.artist + " " + AppUtils.standardTitle(item.iTunesTitle);
			searchData(query);
		}
		else
		{
			playVideo(videoId);
		}
	}
	
	/**
	 * Fills the configured URL format with the encoded query and an empty page token, which asks
	 * for the first page of results; the reply goes to downloadCompleted.
	 */
	private void searchData(String query)
	{
		String urlFormat = AppManager.getConfig().youtubeSearchApiUrl;
		String nextPageToken = "";
		
		query = AppUtils.encodeUrl(query);
		String url = String.format(urlFormat, query, nextPageToken);
		
		_httpRequest = new HttpRequestThread(url, this.downloadCompleted);
		_httpRequest.start();
	}
	
	/**
	 * Joins the ids of all search results with commas, e.g. "a", "b", "c" become "a,b,c", so one
	 * details request covers them all.
	 */
	private void loadVideosInfo()
	{
		String ids = "";
		for (Track item : this._videoListLoading)
		{
			if (ids == "")
			{
				ids = item.id;
			}
			else
			{
				ids = ids + "," + item.id;
			}
		}
		
		String urlFormat =  AppManager.getConfig().youtubeSearchApiDetailsUrl;
		String url = String.format(urlFormat, ids);
		_httpRequest = new HttpRequestThread(url, this.eventListenerDownloadVideosInfoCompleted);
		_httpRequest.start();
	}
	
	/**
	 * Starts a video id, either inside the page already loaded or by loading the page with the id
	 * as a query parameter.
	 */
	private void playVideo(String videoId)
	{
		if(_player == null) return;
		
		_player.setVisibility(View.VISIBLE);
		if (_isPlayerReady)
		{
			// The id is escaped before being placed inside the single-quoted JS string.
			String javascriptUrl = String.format("javascript:startVideo('%s')", toJsStringContent(videoId));
			_player.loadUrl(javascriptUrl);
		}
		else
		{
			// Without a ready page, the id and the stored quality go into the page URL, both
			// URL-encoded; the page reports onPlayerReady once loaded.
			String url = "";
			if (this._isSupportAutoPlay) 
			{
				url = String.format("http://player.example/apps/music//iframe.html?videoId=%s&quality=%s", AppUtils.encodeUrl(String.valueOf(videoId)), AppUtils.encodeUrl(String.valueOf(AppManager.getQualityIFrame())));	
			}
			else
			{
				url = String.format("http://player.example/apps/music//iframe_manual.html?videoId=%s&quality=%s", AppUtils.encodeUrl(String.valueOf(videoId)), AppUtils.encodeUrl(String.valueOf(AppManager.getQualityIFrame())));
			}
			_player.loadUrl(url);
			// Stays false until the page itself reports ready or playing.
			_isPlayerReady = false;
		}
	}
	
	private static String toJsStringContent(String value)
	{
		String text = String.valueOf(value);
		StringBuilder builder = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++)
		{
			char c = text.charAt(i);
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '-' || c == '_' || c == '.')
			{
				builder.append(c);
			}
			else
			{
				builder.append(String.format("\\u%04x", (int) c));
			}
		}
		return builder.toString();
	}
	
	// special behaviors for IFrame
	public void updateNewVideo(Track item)
	{
		// Resets all per-track state before switching, so stale duration, qualities or error flags
		// never show for the new track.
		this.playingVideo = item;
		
		this.mIsNetworkError = false;
		this._isPlaying = false;
		this.mPosition = 0;
		this._qualities = new ArrayList<String>();
		
		this._controller.hideNetworkError();
		this._controller.setSongTitle(item.getTitle());
		this._duration = 0;
		
		// The reset above still applies when there is no WebView; only the load is skipped.
		if (_player == null) return;
		
		String videoId = item.isLyricsSong ? item.videoInfoLyrics.id : item.id;
		if (!AppUtils.isNullOrEmpty(videoId))
		{
			this.playVideo(videoId);
		}
		else
		{
			this.loadNewVideo();
		}
		// The spinner stays until the page reports ready or playing, or an error hides it.
		this.showBusyAnimation();
	}
	/**
	 * Stops playback and clears the HD flag and position; failures are logged and swallowed.
	 */
	public void cleanMediaPlayer()
	{
		try
		{
			if (_player != null) 
			{
				this.stopVideo();
				mIsQualityHD = false;
				mPosition = 0;
			}
		} catch (Throwable ex)
		{
			ex.printStackTrace();
		}
	}
	/**
	 * Marks playback stopped before sending the command, so isPlaying is false even if the call
	 * throws.
	 */
	public void stopVideo()
	{
		try
		{
			this._isPlaying = false;
			_player.loadUrl("javascript:stopVideo()");
		} catch (Throwable ex)
		{
			ex.printStackTrace();
		}
	}
	/**
	 * Sends the same stop command as stopVideo but leaves _isPlaying unchanged.
	 */
	public void resetMediaPlayer()
	{
		try
		{
			_player.loadUrl("javascript:stopVideo()");
		} catch (Throwable ex)
		{
			ex.printStackTrace();
		}
	}
	public void seekBackward()
	{
		_player.loadUrl("javascript:seekBackward()");
	}
	public void seekForward()
	{
		if (_player != null)
		{
			_player.loadUrl("javascript:seekForward()");
		}
	}
	/**
	 * Position and buffering are pushed to the controller through onJsAlert, so these report 0.
	 */
	public int getBufferPercentage()
	{
		return 0;
	}
	public int getCurrentPosition()
	{
		return 0;
	}
	/**
	 * Asks the page to alert its position; onJsAlert parses the alert text as JSON and routes it
	 * to the controller. It does nothing until the page is ready.
	 */
	public void processPlayingStatus()
	{
		if(_isPlayerReady) _player.loadUrl("javascript:alert(getCurrentPosition());");
	}
	public int getDuration()
	{
		return _duration;
	}
	public boolean isPlaying()
	{
		return this._isPlaying;
	}
	/**
	 * Sends the pause command only when playback has started and is running; returns true only if
	 * it was sent.
	 */
	public boolean pause()
	{
		boolean result = false;
		if (_player != null && _isPlayingStarted && this._isPlaying)
		{
			this._isPlaying = false;
			result = true;
			_player.loadUrl("javascript:pauseVideo()");
			_controller.updatePausePlay();
		}
		return result;
	}
	public void seekTo(int miliSeconds)
	{
		// Integer division drops the sub-second part, e.g. 90500 ms seeks to 90 s.
		int seconds = miliSeconds / 1000;
		if (_player != null)
		{
			_player.loadUrl(String.format("javascript:seekTo(%d)", seconds));
		}
	}
	/**
	 * Has no effect before playback has started, because the page cannot play until then.
	 */
	public void start()
	{
		if (_player != null && _isPlayingStarted)
		{
			this._isPlaying = true;
			_player.loadUrl("javascript:playVideo()");
			_controller.updatePausePlay();
		}
	}
	public boolean isFullScreen()
	{
		return isFullScreen;
	}
	/**
	 * Leaving full screen also hides the quality menu, which belongs to the full-screen controls.
	 */
	public void setFullScreen(boolean isFullScreen)
	{
		this.isFullScreen = isFullScreen;
		if (!isFullScreen && this._controller != null) this._controller.hideQualityOptions();
	}
	/**
	 * Timer and task for collapseUnlessRotated; both are null when no check is pending.
	 */
	Timer _timerForOrientation;
	TimerTask _taskForOrientation;
	/**
	 * Waits 200 ms on a Timer thread and collapses the player unless MainActivity has flagged an
	 * orientation change by then. A new call first cancels any pending check.
	 */
	private void collapseUnlessRotated()
	{
		if(_timerForOrientation != null)
		{
			_timerForOrientation.cancel();
			_timerForOrientation = null;
			_taskForOrientation.cancel();
			_taskForOrientation = null;
		}
		
		if(_timerForOrientation == null)
		{
			_timerForOrientation = new Timer();
			_taskForOrientation = new TimerTask(){
	            public void run() 
	            {
	            	// Clears the fields so the next call starts a new timer instead of cancelling
	            	// this finished one.
	            	if(_timerForOrientation!=null)
	            	{
	            		_timerForOrientation.cancel();
	            		_timerForOrientation = null;
	            		_taskForOrientation.cancel();
	            		_taskForOrientation = null;
	            	}
					
					boolean isOrientationChanged = MainActivity.getInstance().mIsOrientationChanged;
					if(isOrientationChanged==false)
					{
						// The timer runs off the UI thread, so the collapse is posted to the
						// activity's UI thread.
						MainActivity.getInstance().runOnUiThread(new Runnable()
			            {
			                public void run() 
			                {
			                	MainActivity.getInstance().collapsePlayer();
			                }
			            });
					}
	            }
			};
			_timerForOrientation.schedule(_taskForOrientation, 200);
		}
	}
	/**
	 * Re-anchors the controller after rotation and keeps the current mini or full mode.
	 */
	public void onConfigurationChanged(Configuration newConfig) 
	{
		super.onConfigurationChanged(newConfig);
		
		this.setPlayerController(_isMiniPlayer);
	}
	/**
	 * Binds the controller to this player and re-anchors it over the container in mini or full
	 * mode; it does nothing when there is no controller.
	 */
	public void setPlayerController(boolean isMiniPlayer)
	{
		if(this._controller!=null)
		{
			_isMiniPlayer = isMiniPlayer;
			this._controller.setMediaPlayer(this);
			this._controller.setAnchorView(containerView, isMiniPlayer);
			this._controller.hideQualityOptions();
			this._controller.show();
			
			this._controller.setSongTitle(playingVideo.getTitle());
		}
	}
	/**
	 * In full screen, Back requests portrait and returns true so the caller does not also handle
	 * it; otherwise it returns false.
	 */
	@Override
	public boolean onBackPressed() 
	{
		boolean isHandled = false;
		
		if(this.isFullScreen)
		{
			MainActivity.getInstance().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
			this._controller.show();
			
			isHandled = true;
		}
		
		return isHandled;
	}
	public void visibleController(boolean isVisible)
	{
		if(isVisible)
		{
			this._controller.show();
		}
		else
		{
			this._controller.hide();
		}
	}
	/**
	 * With shuffle on, picks any index at random, possibly the same track. Otherwise it steps back
	 * and wraps, e.g. index 0 of 5 goes to 4. The chosen track is handed to MainActivity.play.
	 */
	public void doPrevious() 
	{
		try
		{
			if (AppManager.mPlayingListInfo.videoList.size() > 0)
			{
				int newIndex = AppManager.mPlayingListInfo.getCurrentIndex(); // current index
				VideoQueue videoQueue = AppManager.mPlayingListInfo;
				
				if (this.mShuffleType == AppConstants.ToggleState.On) 
				{
					Random generator = new Random();
			        int randomIndex = generator.nextInt(AppManager.mPlayingListInfo.videoList.size());
					videoQueue.currentVideoInfo = AppManager.mPlayingListInfo.videoList.elementAt(randomIndex);
					// play item
					MainActivity.getInstance().play(AppManager.mPlayingListInfo.currentVideoInfo, AppManager.mPlayingListInfo.videoList, false);
					return;
				} 
				
				if (newIndex > 0)
				{
					newIndex--; // previous
				}
				else
				{
					newIndex = AppManager.mPlayingListInfo.videoList.size() - 1; // the last index
				}
				
				videoQueue.currentVideoInfo = AppManager.mPlayingListInfo.videoList.elementAt(newIndex);
				// play item
				MainActivity.getInstance().play(AppManager.mPlayingListInfo.currentVideoInfo, AppManager.mPlayingListInfo.videoList, false);
			}
		}
		catch(Throwable ex)
		{
			ex.printStackTrace();
		}
	}
	private void replay()
	{
		if(_player != null)
		{
			start();
		}
	}
	/**
	 * forceNext is true for a user skip and false for a natural end. Shuffle picks at random.
	 * RepeatAll always advances and wraps. RepeatOne replays on a natural end and advances when
	 * forced. Off advances only when forced and otherwise just refreshes the play button.
	 */
	public void doNext(boolean forceNext) 
	{
		// Starting at 0 gives the wrap, e.g. current index 4 of 5 leaves newIndex at 0.
		int newIndex = 0;
		
		try
		{
			if (AppManager.mPlayingListInfo.videoList.size() > 0)
			{
				VideoQueue videoQueue = AppManager.mPlayingListInfo;
				int currentIndex = videoQueue.getCurrentIndex();
				
				if (this.mShuffleType == AppConstants.ToggleState.On) 
				{
					Random generator = new Random();
			        int randomIndex = generator.nextInt(videoQueue.videoList.size());
			        videoQueue.currentVideoInfo = videoQueue.videoList.elementAt(randomIndex);
					// play item
			        MainActivity.getInstance().play(videoQueue.currentVideoInfo, videoQueue.videoList, false);
					return;
				} 
				
				if (this.mRepeatType == AppConstants.RepeatMode.RepeatAll) 
				{
					if (currentIndex < videoQueue.videoList.size() - 1) newIndex = currentIndex + 1; // next
					videoQueue.currentVideoInfo = videoQueue.videoList.elementAt(newIndex);
					// play item
					MainActivity.getInstance().play(videoQueue.currentVideoInfo, AppManager.mPlayingListInfo.videoList, false);
				}
				else if (this.mRepeatType == AppConstants.RepeatMode.RepeatOne)
				{
					if (forceNext == false) 
					{
						// Replays by sending playVideo to the page, which restarts the ended
						// video.
						replay();
					}
					else
					{
						if (currentIndex < videoQueue.videoList.size() - 1) newIndex = currentIndex + 1; // next
						videoQueue.currentVideoInfo = videoQueue.videoList.elementAt(newIndex);
						// play item
						MainActivity.getInstance().play(videoQueue.currentVideoInfo, AppManager.mPlayingListInfo.videoList, false);
					}
				}
				else
				{
					if (forceNext == true) 
					{
						if (currentIndex < videoQueue.videoList.size() - 1) newIndex = currentIndex + 1; // next
						videoQueue.currentVideoInfo = videoQueue.videoList.elementAt(newIndex);
						// play item
						MainActivity.getInstance().play(videoQueue.currentVideoInfo, AppManager.mPlayingListInfo.videoList, false);
					}
					else
					{
						_controller.updatePausePlay();
					}
				}
			}
		} 
		catch(Throwable ex)
		{
			ex.printStackTrace();
		}
	}
	
	/**
	 * Advance used after errors and empty searches: no shuffle and no wrap, so at the last track
	 * nothing happens.
	 */
	public void doNext()
	{
		int newIndex = AppManager.mPlayingListInfo.getCurrentIndex();
		
		if (newIndex < AppManager.mPlayingListInfo.videoList.size() - 1)
		{
			newIndex++; // next
			AppManager.mPlayingListInfo.currentVideoInfo = AppManager.mPlayingListInfo.videoList.elementAt(newIndex);
			// play item
			MainActivity.getInstance().play(AppManager.mPlayingListInfo.currentVideoInfo, AppManager.mPlayingListInfo.videoList, false);
		}
	}

	public void collapse() 
	{
		MainActivity.getInstance().collapsePlayer();
	}

	public void close() 
	{
		MainActivity.getInstance().closePlayer();
	}

	/**
	 * Cycles RepeatAll to RepeatOne to Off and back, and persists the choice read by the
	 * constructor.
	 */
	public void doRepeatAction() 
	{
		mRepeatType = mRepeatType == AppConstants.RepeatMode.RepeatAll ? 
				AppConstants.RepeatMode.RepeatOne : 
					(mRepeatType == AppConstants.RepeatMode.RepeatOne ? AppConstants.RepeatMode.Off : AppConstants.RepeatMode.RepeatAll);
		com.google.android.gms.common.api.PlayerSettings.Store.SavePlayerRepeatSetting(mRepeatType);
	}

	/**
	 * Flips shuffle and persists it; the setter setShuffleType below does not persist.
	 */
	public void doShuffleAction() 
	{
		mShuffleType = mShuffleType == AppConstants.ToggleState.On ? AppConstants.ToggleState.Off : AppConstants.ToggleState.On;
		com.google.android.gms.common.api.PlayerSettings.Store.SavePlayerShuffleSetting(mShuffleType);
	}

	public void lockRotation() 
	{
		MainActivity.getInstance().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		mIsRotationLocked = true;
	}

	public void unlockRotation() 
	{
		MainActivity.getInstance().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		mIsRotationLocked = false;
	}

	private boolean isRotationChanged = false;
	/**
	 * When rotation is locked, doZoom unlocks it and clears the activity's orientation flag; in
	 * full screen it then collapses unless a rotation follows within 200 ms. When not locked,
	 * landscape collapses the player and portrait locks to landscape.
	 */
	public void doZoom() 
	{
		if (mIsRotationLocked)
		{
			this.unlockRotation();
			MainActivity.getInstance().mIsOrientationChanged = false;
			
			if (this.isFullScreen && !this.isRotationChanged) 
				this.collapseUnlessRotated();
		}
		else
		{
			boolean isLandScape = MainActivity.getInstance().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
			if(isLandScape)
				MainActivity.getInstance().collapsePlayer();
			else
				this.lockRotation();
		}
		
		this.isRotationChanged = false;
	}
	
	/**
	 * AppUtils returns the spinner view, reused on later calls. Tapping it shows the controls, and
	 * returning false lets the touch pass on.
	 */
	public void showBusyAnimation()
	{
		try
		{
			_busyView = AppUtils.showBusyAnimation(this.containerView, _busyView);
			
			_busyView.setOnTouchListener(new View.OnTouchListener()
			{
				@Override
				public boolean onTouch(View view, MotionEvent event) 
				{
					_controller.show();
					return false;
				}
			});
		}
		catch(Throwable ex)
		{
			ex.printStackTrace();
		}
	}
	
	public void hideBusyAnimation()
	{
		AppUtils.hideBusyAnimation(this.containerView, _busyView);
	}
	public ArrayList<String> getQualityList()
	{
		return _qualities;
	}
	public String getCurrentQuality()
	{
		return _selectedQuality;
	}
	/**
	 * Saves the choice as the stored preference, so later page loads in playVideo request it too,
	 * then tells the page.
	 */
	public void setQuality(String quality)
	{
		_selectedQuality = quality;
		AppManager.setQualityIFrame(quality);
		
		_player.loadUrl(String.format("javascript:setQuality('%s')", toJsStringContent(quality)));
	}
	public boolean isPlayerReady()
	{
		return _isPlayerReady;
	}
	public boolean isPlayingStarted()
	{
		return _isPlayingStarted;
	}
	
	public View getMoveView()
	{
		return _controller != null ? _controller.getMoveView() : null;
	}
	public void setDragging(boolean isOn)
	{
		if (_controller != null) _controller.setDragging(isOn);
	}
	public void resumeBackgroundPlaying()
	{
		
	}
	public void onVideoMp4URLSuccess()
	{
		
	}
	public void onVideoMp4URLFailed(String id, String errorMessage, ResultListener.ResultCode resultCode)
	{
		
	}
	/**
	 * Receives the search results on the request thread and does all work on the UI thread. A
	 * non-empty list leads to a details request and an empty one skips to the next track. A parse
	 * failure only hides the spinner, and a network error flags, toasts and updates the
	 * controller.
	 */
	ResultListener downloadCompleted = new ResultListener() 
	{
		public void returnResult(Object sender,
								 ResultListener.ResultCode responseCode, 
								 byte[] results) 
		{
			MainActivity.getInstance().runOnUiThread(new Runnable()
            {
                public void run() 
                {
                	if(responseCode == ResultListener.ResultCode.Done)
                	{
                		try
                		{
                			// Cleared first so a later loadNewVideo does not exit this finished
                			// request.
                			_httpRequest = null;
     						
     						String json = new String(results); 
     						Pair<String, Vector<Track>> result = YouTubeParser.getVideoListInfo(json);
     					
     						_videoListLoading = result.getValue();
     						if(_videoListLoading.size() > 0)
     						{
     							loadVideosInfo();
     						}
     						else
     						{
     							hideBusyAnimation();
     							doNext();
     						}
     					}
     					catch(Throwable ex)
     					{
     						ex.printStackTrace();
     						hideBusyAnimation();
	 					}
                	}
                	
                	if (responseCode == ResultListener.ResultCode.NetworkError)
                	{
                		try
                		{
                			mIsNetworkError = true;
                			
                			_httpRequest = null;
                			hideBusyAnimation();
                			AppUtils.showMessageToast(MainActivity.getInstance().getString(R.string.network_error));
                			_controller.updateNetworkError();
                		}
                		catch(Throwable ex)
                		{
                			ex.printStackTrace();
	 					}
                	}
                }
            });
		}
	};
 
	/**
	 * Receives the details for the search results. The first result with a title fills in the
	 * current track and the untitled ones before it are dropped. Among the rest, the first title
	 * containing "lyrics" but not "parody" (case-insensitive) becomes the lyrics alternative. The
	 * play is then counted, added to history and loaded; with no titled result it skips to the
	 * next track.
	 */
	ResultListener eventListenerDownloadVideosInfoCompleted = new ResultListener() 
	{
		public void returnResult(Object sender,
								 ResultListener.ResultCode responseCode, 
								 byte[] results) 
		{
			MainActivity.getInstance().runOnUiThread(new Runnable()
            {
                public void run() 
                {
                	if(responseCode == ResultListener.ResultCode.Done)
                	{
                		boolean foundItem = false;
                		try
                		{
                			_httpRequest = null;
     						
     						String json = new String(results); 
			 				YouTubeParser.populateVideosInfo(_videoListLoading, json) ;
			 				
			 				// The current track is read from the queue again, so the fill-in
			 				// targets whatever the queue's current entry is at this moment.
			 				Track item = AppManager.mPlayingListInfo.videoList.elementAt(AppManager.mPlayingListInfo.getCurrentIndex());
			 				
			 				while (_videoListLoading.size() > 0)
			 				{
			 					if (!AppUtils.isNullOrEmpty(_videoListLoading.elementAt(0).title))
			 					{
			 						YouTubeParser.populateVideoInfo(item, _videoListLoading.elementAt(0));
			 						foundItem = true;
			 						_videoListLoading.remove(0);
			 						break;
			 					}
			 					else
			 					{
			 						_videoListLoading.remove(0);
			 					}
			 				}
			 				
			 				if (foundItem)
			 				{
			 					for (Track video : _videoListLoading)
				 				{
				 					if (!AppUtils.isNullOrEmpty(video.title) && !video.title.toLowerCase().contains("parody") && video.title.toLowerCase().contains("lyrics"))
				 					{
				 						item.videoInfoLyrics = video;
				 						break;
				 					}
				 				}
				 				
				 				AppManager.increaseNumOfPlays();
				 				PlayHistory.Store.addVideoToHistory(item);
				 				MainActivity.getInstance().refreshHistoryData();
				 				
				 				// Plays the track that was just filled in by calling loadNewVideo
				 				// again.
				 				loadNewVideo();
			 				}
			 				else
			 				{
			 					doNext();
			 				}
			 			}
			 			catch(Throwable ex)
			 			{
			 				ex.printStackTrace();
			 			}
			 			
                		// Runs after loadNewVideo in the found case as well, so the spinner it
                		// showed is hidden here and the page's own reports take over.
                		hideBusyAnimation();
                	}
                	
                	if (responseCode == ResultListener.ResultCode.NetworkError)
                	{
                		_httpRequest = null;
                		
                		AppUtils.showMessageToast(MainActivity.getInstance().getString(R.string.network_error));
                		hideBusyAnimation();
                		_controller.updateNetworkError();
                	}
                }
            });
		}
	};

	@Override
	public boolean getIsRotationLocked() 
	{
		return mIsRotationLocked;
	}

	@Override
	public void setIsRotationLocked(boolean isRotationLocked) 
	{
		mIsRotationLocked = isRotationLocked;
	}

	@Override
	public PlayerYoutubeControllerView getController() 
	{
		return this._controller;
	}

	@Override
	public void setController(PlayerYoutubeControllerView controller) 
	{
		this._controller = controller;
	}

	@Override
	public AppConstants.ToggleState getShuffleType() 
	{
		return this.mShuffleType;
	}

	/**
	 * Sets the mode in memory only; unlike doShuffleAction it does not persist.
	 */
	@Override
	public void setShuffleType(AppConstants.ToggleState shuffleType) 
	{
		this.mShuffleType = shuffleType;
		
	}

	@Override
	public AppConstants.RepeatMode getRepeatType() 
	{
		return this.mRepeatType;
	}

	/**
	 * Sets the mode in memory only; unlike doRepeatAction it does not persist.
	 */
	@Override
	public void setRepeatType(AppConstants.RepeatMode repeatType) 
	{
		this.mRepeatType = repeatType;
		
	}

	@Override
	public boolean getIsNetworkError() 
	{
		return mIsNetworkError;
	}

	@Override
	public void setIsNetworkError(boolean isNetworkError) 
	{
		this.mIsNetworkError = isNetworkError;
	}
}
