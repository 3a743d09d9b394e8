/*
 * Plays the current queue track's video in an Android MediaPlayer inside an inflated layout, under
 * a PlayerYoutubeControllerView. A source comes from one of three paths: a cached mp4 under the
 * app directory, a URL fetched by a VideoUrlLoader that calls back onVideoMp4URLSuccess, or, when
 * the track has no video id, a search request followed by a details request that fills in the
 * queue entry and restarts loading. Each data source gets a fresh MediaPlayer, so onPrepared
 * reattaches the surface and listeners every time, and the surface callback reads the player field
 * rather than holding one instance. Track changes read and write the shared
 * AppManager.mPlayingListInfo queue, apply the shuffle and repeat modes, and hand the chosen track
 * to MainActivity.play. Rotation and collapse handling use the activity's requested orientation
 * plus a short timer that checks whether a rotation followed an unlock.
 */
package com.cytefen.freemusic.main;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.google.android.gms.common.api.PlayerSettings;
import com.google.android.gms.common.internal.PlayHistory;
import com.google.android.gms.dynamic.YouTubeParser;
import com.google.android.gms.internal.AppFiles;
import com.cytefen.freemusic.MainActivity;
import com.cytefen.freemusic.R;

import java.io.FileDescriptor;
import java.util.ArrayList;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import unnamed.AppConstants;
import unnamed.AppManager;
import unnamed.AppUtils;
import unnamed.HttpRequestThread;
import unnamed.Pair;
import unnamed.ResultListener;
import unnamed.Track;
import unnamed.VideoQueue;
import unnamed.VideoUrlLoader;

/**
 * Implements OnPreparedListener so both setDataSource overloads can register this view, which
 * makes onPrepared the single point where playback actually begins.
 */
public class PlayerYoutubeView extends IPlayerView implements MediaPlayer.OnPreparedListener {
    /**
     * Set on the first buffering-end event or the first buffering update while playing, so
     * processAudoShowAds runs once per track; updateNewVideo clears it again.
     */
    private boolean _isPlayerStarted;
    private ViewGroup containerView;
    /**
     * Set by failed search, details or URL loads; cleared by updateNewVideo so a new track starts
     * without the error state.
     */
    public boolean mIsNetworkError;
    /**
     * True after lockRotation forces sensor landscape; doZoom reads it to decide between unlocking
     * and locking.
     */
    private boolean mIsRotationLocked;
    private boolean isRotationChanged;
    private boolean isFullScreen;
    private boolean _isMiniPlayer;
    /**
     * Track whose title the controller shows. loadNewVideo does not read it and loads the queue's
     * current index instead.
     */
    private Track playingVideo;
    /**
     * Replaced by resetMediaPlayer before every data source and set to null by cleanMediaPlayer,
     * so each use checks for null and listeners must be installed again per instance.
     */
    MediaPlayer player;
    /**
     * Looked up in setDisplay, so it stays null until the first onPrepared.
     */
    SurfaceView videoSurface;
    /**
     * Search results waiting for details; the details callback consumes entries from the front.
     */
    private Vector<Track> _videoListLoading;
    /**
     * True only between onPrepared and the next reset or clean; seeking and getCurrentPosition are
     * gated on it because a player that is still preparing has no valid position.
     */
    private boolean _isReady;
    /**
     * The search or details request in flight, if any. loadNewVideo ends it before starting
     * another, and each callback clears it once it completes.
     */
    private HttpRequestThread _httpRequest;

    // Used for player
    private long _currentDuration;
    /**
     * When true, the next start() reloads from mMediaUrl, and onPrepared resumes at mPosition.
     */
    private boolean _isNeedReinit;

    //region Controller
    private PlayerYoutubeControllerView _controller;
    /**
     * Cycles RepeatAll, RepeatOne, Off through doRepeatAction. The constructor overwrites the
     * RepeatAll default with the stored setting.
     */
    private AppConstants.RepeatMode mRepeatType;
    private AppConstants.ToggleState mShuffleType;
    //endregion
    private LoadingView _busyView;
    /**
     * A new loader is made for each remote video; updateNewVideo and cleanMediaPlayer exit it so a
     * pending load for an old track is stopped.
     */
    private VideoUrlLoader videoUrlLoader;

    /**
     * Stream URL read by the no-argument setDataSource; changeQuality swaps it for the entry in
     * mQualityUrlMapping.
     */
    public String mMediaUrl;
    /**
     * Display labels such as "360p"; initQualityList rebuilds them only when the list is empty.
     */
    private ArrayList<String> _qualities;
    /**
     * Bare height string "360" or "720"; getCurrentQuality adds the "p" suffix for comparison with
     * the labels.
     */
    public String mQuality;
    /**
     * Milliseconds to seek to once prepared; 0 means start from the beginning.
     */
    public int mPosition;
    /**
     * Adds the "720p" label and enables the toggle in changeQuality.
     */
    public boolean mIsHDExisted;

    //region Mapping
    public Dictionary<String, String> mQualityUrlMapping;
    //endregion

    TimerTask _taskForOrientation;
    /**
     * Timer and task for collapseUnlessRotated; they are always cancelled and cleared together,
     * and a non-null timer means a check is pending.
     */
    Timer _timerForOrientation;
    // The one surface callback; it reads the current player, so every track shares it.
    private SurfaceHolder.Callback _surfaceCallback;

    /**
     * Inflates the layout, builds the controller and starts loading. With a null track it asks
     * MainActivity to close the player, but it still adds the inflated container as a child.
     */
    public PlayerYoutubeView(Context context, Track video) {
        super(context);
        _isReady = false;
        mRepeatType = AppConstants.RepeatMode.RepeatAll;
        isRotationChanged = false;
        mIsRotationLocked = false;
        _isNeedReinit = false;
        _currentDuration = 0;
        _qualities = new ArrayList<String>();
        playingVideo = video;

        // containerView is a fresh field here, so this block runs on every construction.
        if (containerView == null) {
            mShuffleType = PlayerSettings.Store.getShuffleType();
            mRepeatType = PlayerSettings.Store.getRepeatType();
            // Inflated with no parent; addView at the end attaches it to this view.
            containerView = (ViewGroup) MainActivity.getInstance().getLayoutInflater().inflate(R.layout.video_player_view, null);

            // Init controller
            _controller = new PlayerYoutubeControllerView(containerView.getContext());

            // Previous status
            mPosition = 0;

            if (playingVideo == null) {
                MainActivity.getInstance().closePlayer();
            } else {
                // A placeholder player; setDataSource replaces it through resetMediaPlayer before
                // any source is set.
                player = new MediaPlayer();

                mIsNetworkError = false;

                // Load new video
                loadNewVideo();

                // Set media player to controller
                setPlayerController(false);

                // Hide controller
                _controller.hide();

                // Set again after setPlayerController so the title follows the hide call.
                _controller.setSongTitle(playingVideo.getTitle());
            }
        }

        addView(containerView);
    }

    /**
     * Loads the queue's current entry. A track with an id goes to playVideo; a track without one
     * pauses playback and searches by artist and standardized iTunes title, and the search
     * callbacks call this method again once the entry is filled in. Any exception, including an
     * index outside the list, is printed and swallowed.
     */
    private void loadNewVideo() {
        try {
            // elementAt throws for an index outside the list; the outer catch absorbs that.
            Track video = AppManager.mPlayingListInfo.videoList.elementAt(AppManager.mPlayingListInfo.getCurrentIndex());

            // Close previous request
            if (_httpRequest != null) {
                // Ends the previous request first so only one search or details request is tracked
                // in _httpRequest at a time.
                _httpRequest.exit();
                _httpRequest = null;
            }

            // onPrepared or the failure callbacks hide this overlay; the successful details path
            // deliberately leaves it shown through the reload.
            showBusyAnimation();

            // Create video id string
            String videoId = video.isLyricsSong ? video.videoInfoLyrics.id : video.id;

            // For a lyrics song the lyrics video's id is tested, so an empty lyrics id also
            // triggers a search.
            if (AppUtils.isNullOrEmpty(videoId)) {
                try {
                    // Wrapped separately so a player in a state that rejects pause doesn't keep
                    // the search from starting.
                    pause();
                } catch (Throwable e) {
                    e.printStackTrace();
                }

                // The query is the artist, a space, then the standardized title; for example,
                // artist "Adele" and a standardized title "Hello" search for "Adele Hello".
                searchData(video.artist + " " + AppUtils.standardTitle(video.iTunesTitle));
            } else {
                playVideo(videoId);
            }

        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Prefers a cached file at app_data/<id>/video.mp4 under DIRECTORY_APP and starts it after a
     * 1000 ms delay on the UI loop. Otherwise a loader fetches the stream URL and reports back
     * through onVideoMp4URLSuccess or onVideoMp4URLFailed.
     */
    private void playVideo(String videoId) {
        try {
            String mp4File = AppUtils.combinePaths("app_data", videoId, "video.mp4");

            if (AppFiles.FileUtils.isFileExist(AppConstants.DIRECTORY_APP, mp4File)) {
                MainActivity.getInstance().runInNextLoopUI(new Runnable() {
                    @Override
                    public void run() {
                        // The full path is passed as a String, so setDataSource(Object) takes the
                        // toString branch.
                        setDataSource(AppUtils.combinePaths(AppConstants.DIRECTORY_APP, mp4File));
                    }
                }, 1000);
            } else {
                // This view is the loader's listener and receives its success and failure
                // callbacks.
                videoUrlLoader = new VideoUrlLoader(this);
                videoUrlLoader.loadVideoMp4URL(videoId);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    private void searchData(String text) {
        try {
            // The config template gets the URL-encoded query and an empty string as its two format
            // arguments.
            String url = String.format(AppManager.getConfig().youtubeSearchApiUrl, AppUtils.encodeUrl(text), "");
            _httpRequest = new HttpRequestThread(url, downloadCompleted);
            _httpRequest.start();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs on the UI thread before it touches views or fields. A non-empty result list goes on to
     * loadVideosInfo; an empty list advances with doNext(), which does not wrap past the last
     * track. Result codes other than Done and NetworkError are ignored.
     */
    ResultListener downloadCompleted = new ResultListener() {

        @Override
        public final void returnResult(Object origin, final ResultCode resultType, final byte[] resultArray) {
            MainActivity.getInstance().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (resultType == ResultCode.Done) {
                        try {
                            _httpRequest = null;
                            String res = new String(resultArray);
                            // Only the pair's value, the track list, is used here.
                            Pair<String, Vector<Track>> pair = YouTubeParser.getVideoListInfo(res);
                            _videoListLoading = pair.getValue();

                            if (_videoListLoading.size() > 0) {
                                loadVideosInfo();
                            } else {
                                hideBusyAnimation();
                                // Skips a track whose search found nothing.
                                doNext();
                            }
                        } catch (Throwable e) {
                            e.printStackTrace();
                            hideBusyAnimation();
                        }
                    }

                    if (resultType == ResultCode.NetworkError) {
                        try {
                            mIsNetworkError = true;
                            _httpRequest = null;
                            hideBusyAnimation();
                            AppUtils.showMessageToast(MainActivity.getInstance().getString(R.string.network_error));
                            // The controller shows the error state as well as the toast.
                            _controller.updateNetworkError();
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        }
    };

    /**
     * Joins the result ids with commas and requests details for all of them in one call; for
     * example, ids a, b and c give "a,b,c" in the details template.
     */
    private void loadVideosInfo() {
        String videoIds = "";
        // The first id is taken as it is and each later id gets a leading comma.
        for (Track item : _videoListLoading) {
            if (videoIds == "") {
                videoIds = item.id;
            } else {
                videoIds += "," + item.id;
            }
        }

        String url = String.format(AppManager.getConfig().youtubeSearchApiDetailsUrl, videoIds);
        _httpRequest = new HttpRequestThread(url, eventListenerDownloadVideosInfoCompleted);
        _httpRequest.start();
    }

    /**
     * Fills details, then takes the first result with a non-empty title as the match for the
     * queue's current track. Among the remaining results, the first whose title contains "lyrics"
     * but not "parody", ignoring case, becomes the track's lyrics video. It then counts the play,
     * records history and reruns loadNewVideo on the filled track.
     */
    ResultListener eventListenerDownloadVideosInfoCompleted = new ResultListener() {
        @Override
        public final void returnResult(Object origin, final ResultCode resultType, final byte[] resultArray) {
            MainActivity.getInstance().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (resultType == ResultCode.Done) {
                        try {
                            _httpRequest = null;

                            String res = new String(resultArray);
                            YouTubeParser.populateVideosInfo(_videoListLoading, res);

                            Track video = AppManager.mPlayingListInfo.videoList.elementAt(AppManager.mPlayingListInfo.getCurrentIndex());

                            // Drains untitled results from the front. For example, [untitled,
                            // "Song", "Song lyrics"] drops the first, matches "Song", and leaves
                            // ["Song lyrics"] as the lyrics candidate.
                            boolean success = false;
                            while (_videoListLoading.size() > 0) {
                                if (!AppUtils.isNullOrEmpty(_videoListLoading.elementAt(0).title)) {
                                    YouTubeParser.populateVideoInfo(video, _videoListLoading.elementAt(0));
                                    _videoListLoading.remove(0);
                                    success = true;
                                    break;
                                } else {
                                    _videoListLoading.remove(0);
                                }
                            }

                            if (success) {
                                // Find lyrics video
                                for (Track candidate : _videoListLoading) {
                                    if (!AppUtils.isNullOrEmpty(candidate.title)) {
                                        if (!candidate.title.toLowerCase().contains("parody")) {
                                            if (candidate.title.toLowerCase().contains("lyrics")) {
                                                // Stored on the track; loadNewVideo plays this
                                                // candidate's id only when the track is a lyrics
                                                // song.
                                                video.videoInfoLyrics = candidate;
                                                break;
                                            }
                                        }
                                    }
                                }

                                // Counted only on a successful match, before loading begins.
                                AppManager.increaseNumOfPlays();

                                // Add to history
                                PlayHistory.Store.addVideoToHistory(video);
                                MainActivity.getInstance().refreshHistoryData();

                                // Load video
                                loadNewVideo();
                                // Returning here skips the hideBusyAnimation below, so the overlay
                                // stays until onPrepared or a failure hides it.
                                return;
                            } else {
                                // No titled result, so this track is skipped without wrapping at
                                // the end of the queue.
                                doNext();
                            }


                        } catch (Throwable e) {
                            e.printStackTrace();
                        }

                        // Reached after no match or after an exception.
                        hideBusyAnimation();
                    }

                    if (resultType == ResultCode.NetworkError) {
                        _httpRequest = null;
                        AppUtils.showMessageToast(MainActivity.getInstance().getString(R.string.network_error));
                        hideBusyAnimation();
                        _controller.updateNetworkError();
                    }
                }
            });


        }
    };

    /**
     * Null until the first onPrepared has run setDisplay.
     */
    public SurfaceView getVideoSurface() {
        return videoSurface;
    }

    @Override
    public void updateNewVideo(Track video) {
        playingVideo = video;
        mIsNetworkError = false;
        _isNeedReinit = false;
        _isPlayerStarted = false;
        mPosition = 0;
        // A new empty list makes initQualityList rebuild the labels for the new track.
        _qualities = new ArrayList<String>();
        _controller.hideNetworkError();
        _controller.setSongTitle(video.getTitle());

        if (videoUrlLoader != null) {
            videoUrlLoader.exit();
        }

        loadNewVideo();
    }

    @Override
    public void onVideoMp4URLSuccess() {
        setDataSource();
    }

    /**
     * Builds a new player for mMediaUrl and prepares it asynchronously, so playback starts in
     * onPrepared. mPosition and the quality state survive because resetMediaPlayer leaves them
     * alone.
     */
    private void setDataSource() {
        try {
            resetMediaPlayer();
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            player.setDataSource(containerView.getContext(), Uri.parse(mMediaUrl));
            player.setOnPreparedListener(this);
            player.prepareAsync();
            // Runs after prepareAsync returns, so the labels exist before onPrepared refreshes the
            // controller.
            initQualityList();
        } catch (Throwable e) {
            e.printStackTrace();
        }

    }

    /**
     * With HD the list is ["360p", "720p"]; without it, ["360p"]. A non-empty list is kept, so the
     * labels are fixed after the first source of a track.
     */
    private void initQualityList() {
        if (_qualities == null || _qualities.size() == 0) {
            _qualities = new ArrayList<String>();
            _qualities.add(String.format("%sp", "360"));

            if (mIsHDExisted) {
                _qualities.add(String.format("%sp", "720"));
            }
        }
    }

    /**
     * Used for cached files. A FileDescriptor goes in directly; any other object is passed as its
     * string form, a path or URL. Unlike the no-argument version, it does not touch mMediaUrl.
     */
    private void setDataSource(Object mediaUrl) {
        try {
            resetMediaPlayer();
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            if (mediaUrl instanceof FileDescriptor) {
                player.setDataSource((FileDescriptor) mediaUrl);
            } else {
                player.setDataSource(mediaUrl.toString());
            }
            player.setOnPreparedListener(this);
            player.prepareAsync();
            initQualityList();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onVideoMp4URLFailed(final String videoId, final String message, final ResultListener.ResultCode reason) {
        MainActivity.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (reason == ResultListener.ResultCode.NetworkError) {
                        mIsNetworkError = true;
                        _controller.updateNetworkError();
                    }

                    AppUtils.showMessageToast(message);
                    hideBusyAnimation();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        });
    }


    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        try {
            // Show ready status
            _isReady = true;
            hideBusyAnimation();

            _currentDuration = mediaPlayer.getDuration();

            // Set display
            setDisplay();

            // Jump to previous status
            if (mPosition != 0) {
                // The seek comes before start so a quality change or a rebuild for background play
                // resumes where it left off.
                player.seekTo(mPosition);
            }

            // Start playing
            player.start();

            // Set event handler
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // Treated as a real end only at position 0 or within 1500 ms of the duration.
                    // For example, with a 200000 ms duration, completion at 199000 gives 1000 <
                    // 1500 and advances; completion at 120000 is ignored. Passing false lets
                    // RepeatOne replay and Off stop.
                    if (mp.getCurrentPosition() == 0 || _currentDuration - mp.getCurrentPosition() < 1500) {
                        doNext(false);
                    }
                }
            });

            player.setOnInfoListener(new MediaPlayer.OnInfoListener() {
                @Override
                public boolean onInfo(MediaPlayer mp, int what, int extra) {
                    try {
                        // Buffering start shows the overlay and buffering end hides it; the first
                        // buffering end also sets the started flag and triggers
                        // processAudoShowAds.
                        if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
                            showBusyAnimation();
                        } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
                            hideBusyAnimation();

                            if (_controller != null)
                                _controller.updatePausePlay();

                            if (!_isPlayerStarted) {
                                _isPlayerStarted = true;
                                MainActivity.getInstance().processAudoShowAds();
                            }
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }

                    // Returning false reports the event as not handled.
                    return false;
                }
            });

            player.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
                @Override
                public void onBufferingUpdate(MediaPlayer mp, int percent) {
                    try {
                        // Either this listener or the info listener can set _isPlayerStarted
                        // first; the other then sees the flag and doesn't trigger
                        // processAudoShowAds again.
                        if (mp.isPlaying()) {
                            hideBusyAnimation();
                            MainActivity.getInstance().refreshNotificationState();
                            if (!_isPlayerStarted) {
                                _isPlayerStarted = true;
                                MainActivity.getInstance().processAudoShowAds();
                            }
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
            });

            // Show the controller when a user touches the video surface
            View surfaceContent = containerView.findViewById(R.id.videoSurfaceContent);
            // Returning false leaves the touch unconsumed so other handlers still receive it.
            surfaceContent.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    _controller.show();
                    return false;
                }
            });

            _controller.updatePausePlay();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Finds the surface, attaches it when its surface is already valid, clears the background and
     * sizes the surface to the video's aspect ratio.
     */
    public void setDisplay() {
        try {
            videoSurface = (SurfaceView) containerView.findViewById(R.id.videoSurface);
            SurfaceHolder videoHolder = videoSurface.getHolder();

            // With no valid surface yet, this call leaves the display unset.
            if (videoSurface.getHolder().getSurface().isValid()) {
                setDisplay(videoHolder);
            }

            // Removing the background drawable keeps it from being drawn over the video frames.
            videoSurface.setBackgroundResource(0);
            setVideoDisplay();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * A null holder detaches the display. Otherwise one surface callback is registered and the
     * display is attached at once. The callback reads the player field, so it follows the current
     * player after resets.
     */
    public void setDisplay(SurfaceHolder holder) {
        try {
            if (player != null) {
                if (holder == null) {

                    if (player != null) {
                        player.setDisplay(null);
                    }

                } else {
                    holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
                    // Removing the previous callback first keeps a single one registered, however
                    // many times onPrepared runs.
                    holder.removeCallback(_surfaceCallback);
                    holder.addCallback(_surfaceCallback = new SurfaceHolder.Callback() {
                        @Override
                        public void surfaceDestroyed(SurfaceHolder surfaceholder) {
                            try {
                                if (player != null) {
                                    // Detaching when the surface goes away keeps the player from
                                    // rendering into a destroyed surface.
                                    player.setDisplay(null);
                                }
                            } catch (Throwable e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void surfaceCreated(SurfaceHolder holder) {
                            try {
                                player.setDisplay(holder);
                            } catch (Throwable e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void surfaceChanged(SurfaceHolder surfaceholder, int format, int width, int height) {
                        }
                    });

                    // Attaching now covers the case where surfaceCreated has already fired before
                    // this callback was added.
                    if (holder.getSurface() != null) {
                        try {
                            player.setDisplay(holder);
                        } catch (Throwable e) {
                        }
                    }
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Splits a horizontal row into left spacer, video and right spacer by weight. The center
     * weight is (width/height) divided by 16/9: 1280x720 gives 18·1280/(32·720) = 1 with side
     * weights of 0, and 640x480 gives 0.75 with 0.125 on each side.
     */
    private void setVideoDisplay() {
        try {
            View leftView = containerView.findViewById(R.id.videoSurfaceContentLeft);
            View rightView = containerView.findViewById(R.id.videoSurfaceContentRight);
            LinearLayout.LayoutParams paramCenter = (LinearLayout.LayoutParams) videoSurface.getLayoutParams();
            LinearLayout.LayoutParams paramLeft = (LinearLayout.LayoutParams) leftView.getLayoutParams();
            LinearLayout.LayoutParams paramRight = (LinearLayout.LayoutParams) rightView.getLayoutParams();

            float videoWidth = player.getVideoWidth(), videoHeight = player.getVideoHeight();
            float centerWeight = 18.0f * videoWidth / (32.0f * videoHeight);
            float sideWeight = (1 - centerWeight) / 2;

            paramCenter.weight = centerWeight;
            paramRight.weight = sideWeight;
            paramLeft.weight = sideWeight;

            videoSurface.setLayoutParams(paramCenter);
            leftView.setLayoutParams(paramLeft);
            rightView.setLayoutParams(paramRight);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    public void cleanMediaPlayer() {
        try {
            if (player != null) {
                if (player.isPlaying()) {
                    player.stop();
                }

                // Listeners are cleared before reset so the released instance can't call back into
                // this view.
                player.setOnCompletionListener(null);
                player.setOnErrorListener(null);
                player.setOnPreparedListener(null);

                player.reset();
                player.release();
                // Later calls see null until resetMediaPlayer creates a new player.
                player = null;

                mQuality = null;
                mMediaUrl = null;

                mIsHDExisted = false;
                mQualityUrlMapping = new Hashtable<String, String>();

                mPosition = 0;
                _isReady = false;
            }

            if (videoUrlLoader != null) {
                videoUrlLoader.exit();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    public void resetMediaPlayer() {
        try {
            _isReady = false;

            if (player != null) {
                if (player.isPlaying()) {
                    player.stop();
                }

                player.setOnCompletionListener(null);
                player.setOnErrorListener(null);
                player.setOnPreparedListener(null);
                player.reset();
                player.release();
                player = null;
            }

            // Runs even when no player existed, so setDataSource always has an instance to
            // configure.
            player = new MediaPlayer();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    public void showBusyAnimation() {
        // AppUtils returns the overlay view, reusing the one passed in, and the result is stored
        // for hideBusyAnimation.
        _busyView = AppUtils.showBusyAnimation((ViewGroup) containerView.findViewById(R.id.videoSurfaceContainer), _busyView);

        // Show the controller when a user touch on the video in small player
        _busyView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                _controller.show();
                return false;
            }
        });
    }

    @Override
    public void hideBusyAnimation() {
        AppUtils.hideBusyAnimation((ViewGroup) containerView.findViewById(R.id.videoSurfaceContainer), _busyView);
    }

    @Override
    public void seekBackward() {
        if (player != null && _isReady) {
            int pos = getCurrentPosition() - 15000;
            pos = pos < 0 ? 0 : pos;
            player.seekTo(pos);
        }
    }

    @Override
    public void seekForward() {
        if (player != null && _isReady) {
            int pos = getCurrentPosition() + 15000;

            // A target past the end becomes the duration minus 1000 ms; for example, 190000 plus
            // 15000 with a 200000 duration seeks to 199000.
            pos = pos > player.getDuration() ? player.getDuration() - 1000 : pos;
            player.seekTo(pos);
        }
    }

    public int getBufferPercentage() {
        return 0;
    }

    @Override
    public int getCurrentPosition() {
        if (player != null && _isReady)
            return player.getCurrentPosition();
        else
            return 0;
    }

    @Override
    public int getDuration() {
        return player == null ? 0 : player.getDuration();
    }

    @Override
    public boolean isPlaying() {
        return player == null ? false : player.isPlaying();
    }

    @Override
    public boolean pause() {
        if (player != null && player.isPlaying()) {
            player.pause();
            _controller.updatePausePlay(player.isPlaying());
            return true;
        } else {
            return false;
        }

    }

    @Override
    public void seekTo(int position) {
        if (player != null) {
            player.seekTo(position);
        }
    }

    @Override
    public void start() {
        if (player != null) {
            player.start();
            _controller.updatePausePlay(player.isPlaying());
        }

        // A pending reinit reloads from mMediaUrl after start; onPrepared then resumes at
        // mPosition.
        if (_isNeedReinit) {
            setDataSource();
            _isNeedReinit = false;
        }
    }

    @Override
    public boolean isFullScreen() {
        return isFullScreen;
    }

    /**
     * With HD available, toggles between 360 and 720, stores the choice in AppManager, saves the
     * position and reloads. For example, mQuality "360" picks the 720 URL and then becomes "720";
     * null picks 360 and becomes "360".
     */
    public void changeQuality() {
        try {
            // HD is existed ?
            if (mIsHDExisted) {
                if (!"360".equals(mQuality)) {
                    AppManager.setQuality("360");
                    mMediaUrl = mQualityUrlMapping.get("360");
                } else {
                    AppManager.setQuality("720");
                    mMediaUrl = mQualityUrlMapping.get("720");
                }

                showBusyAnimation();
                // Read before the reload, because resetMediaPlayer clears _isReady and
                // getCurrentPosition would then return 0.
                mPosition = getCurrentPosition();
                onVideoMp4URLSuccess();
                // Flipped after the URL has been chosen from the old value.
                mQuality = "360".equals(mQuality) ? "720" : "360";
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setFullScreen(boolean isFullScreen) {
        this.isFullScreen = isFullScreen;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Re-anchors the controller after a configuration change, keeping the current mini or full
        // mode.
        setPlayerController(_isMiniPlayer);
    }

    @Override
    public void setPlayerController(boolean isMiniPlayer) {
        if (_controller != null) {
            _isMiniPlayer = isMiniPlayer;
            _controller.setMediaPlayer(this);
            _controller.setAnchorView((ViewGroup) containerView.findViewById(R.id.videoSurfaceContainer), isMiniPlayer);
            _controller.hideQualityOptions();
            _controller.show();
            _controller.setSongTitle(playingVideo.getTitle());
        }
    }

    @Override
    public boolean onBackPressed() {
        // In full screen, Back requests sensor portrait and is consumed; otherwise false lets the
        // caller handle it.
        if (isFullScreen) {
            MainActivity.getInstance().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
            _controller.show();
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void visibleController(boolean isVisible) {
        if (isVisible) {
            _controller.show();
        } else {
            _controller.hide();
        }
    }

    @Override
    public void doPrevious() {
        try {
            if (AppManager.mPlayingListInfo.videoList.size() > 0) {
                VideoQueue videoQueue = AppManager.mPlayingListInfo;
                int currentIndex = videoQueue.getCurrentIndex();

                // Shuffle on ?
                if (mShuffleType == AppConstants.ToggleState.On) {
                    Random r = new Random();
                    int randomIndex = r.nextInt(AppManager.mPlayingListInfo.videoList.size());
                    AppManager.mPlayingListInfo.currentVideoInfo = videoQueue.videoList.elementAt(randomIndex);
                    MainActivity.getInstance()
                            .play(AppManager.mPlayingListInfo.currentVideoInfo, AppManager.mPlayingListInfo.videoList, false);
                } else {
                    if (currentIndex > 0) {
                        currentIndex = currentIndex - 1;
                    } else { // Start from last index
                        currentIndex = AppManager.mPlayingListInfo.videoList.size() - 1;
                    }

                    videoQueue.currentVideoInfo = AppManager.mPlayingListInfo.videoList.elementAt(currentIndex);
                    MainActivity.getInstance()
                            .play(AppManager.mPlayingListInfo.currentVideoInfo, AppManager.mPlayingListInfo.videoList, false);
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Toggles play and pause; a player that finished playback starts again from the beginning.
     */
    private void replay() {
        if (player != null) {
            if (player.isPlaying()) {
                player.pause();
            } else {
                player.start();
            }

            _controller.updatePausePlay();
        }
    }

    @Override
    public void doNext(boolean forceNext) {
        try {
            if (AppManager.mPlayingListInfo.videoList.size() > 0) {
                VideoQueue videoQueue = AppManager.mPlayingListInfo;
                int currentIndex = videoQueue.getCurrentIndex();

                // Shuffle on ?
                if (mShuffleType == AppConstants.ToggleState.On) {
                    Random r = new Random();
                    int randomIndex = r.nextInt(videoQueue.videoList.size());
                    videoQueue.currentVideoInfo = videoQueue.videoList.elementAt(randomIndex);
                    MainActivity.getInstance().play(videoQueue.currentVideoInfo, videoQueue.videoList, false);
                } else {
                    if (mRepeatType == AppConstants.RepeatMode.RepeatAll) {
                        if (currentIndex < videoQueue.videoList.size() - 1) {
                            currentIndex = currentIndex + 1;
                        } else { // Start from first index
                            currentIndex = 0;
                        }

                        videoQueue.currentVideoInfo = videoQueue.videoList.elementAt(currentIndex);
                        MainActivity.getInstance().play(videoQueue.currentVideoInfo, AppManager.mPlayingListInfo.videoList, false);
                    } else if (mRepeatType == AppConstants.RepeatMode.RepeatOne) {
                        if (!forceNext) {
                            replay();
                        } else {
                            if (currentIndex < videoQueue.videoList.size() - 1) {
                                currentIndex = currentIndex + 1;
                            } else { // Start from first index
                                currentIndex = 0;
                            }

                            videoQueue.currentVideoInfo = videoQueue.videoList.elementAt(currentIndex);
                            MainActivity.getInstance()
                                    .play(videoQueue.currentVideoInfo, AppManager.mPlayingListInfo.videoList, false);
                        }
                    } else {
                        if (forceNext) {
                            if (currentIndex < videoQueue.videoList.size() - 1) {
                                currentIndex = currentIndex + 1;
                            } else { // Start from first index
                                currentIndex = 0;
                            }

                            videoQueue.currentVideoInfo = videoQueue.videoList.elementAt(currentIndex);
                            MainActivity.getInstance()
                                    .play(videoQueue.currentVideoInfo, AppManager.mPlayingListInfo.videoList, false);
                        } else {
                            _controller.updatePausePlay();
                        }
                    }
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    public void doNext() {
        int currentIndex = AppManager.mPlayingListInfo.getCurrentIndex();

        if (currentIndex < AppManager.mPlayingListInfo.videoList.size() - 1) {
            currentIndex = currentIndex + 1;

            AppManager.mPlayingListInfo.currentVideoInfo = AppManager.mPlayingListInfo.videoList.elementAt(currentIndex);
            MainActivity.getInstance().play(AppManager.mPlayingListInfo.currentVideoInfo, AppManager.mPlayingListInfo.videoList, false);
        }
    }

    @Override
    public void collapse() {
        MainActivity.getInstance().collapsePlayer();
    }

    @Override
    public void close() {
        MainActivity.getInstance().closePlayer();
    }

    @Override
    public void doRepeatAction() {
        // Cycles RepeatAll to RepeatOne to Off and back to RepeatAll, saving each new mode.
        mRepeatType =
                (mRepeatType == AppConstants.RepeatMode.RepeatAll ? AppConstants.RepeatMode.RepeatOne
                        : mRepeatType == AppConstants.RepeatMode.RepeatOne ? AppConstants.RepeatMode.Off
                        : AppConstants.RepeatMode.RepeatAll);

        PlayerSettings.Store.SavePlayerRepeatSetting(mRepeatType);
    }

    @Override
    public void doShuffleAction() {
        // Flips shuffle and saves it; doNext and doPrevious read the field on their next call.
        mShuffleType = mShuffleType == AppConstants.ToggleState.On ? AppConstants.ToggleState.Off : AppConstants.ToggleState.On;
        PlayerSettings.Store.SavePlayerShuffleSetting(mShuffleType);
    }

    @Override
    public void lockRotation() {
        MainActivity.getInstance().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        mIsRotationLocked = true;
    }

    @Override
    public void unlockRotation() {
        MainActivity.getInstance().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        mIsRotationLocked = false;
    }

    @Override
    public void doZoom() {
        // Locked ?
        if (mIsRotationLocked) {
            unlockRotation();
            // Cleared so the 200 ms check in collapseUnlessRotated collapses only if nothing sets
            // it back to true in the meantime.
            MainActivity.getInstance().mIsOrientationChanged = false;

            if (isFullScreen && !isRotationChanged) {
                collapseUnlessRotated();
            }
        } else {
            boolean isLandscape =
                    MainActivity.getInstance().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
            if (isLandscape) {
                MainActivity.getInstance().collapsePlayer();
            } else {
                // Lock screen to landscape orientation
                lockRotation();
            }
        }
        isRotationChanged = false;
    }

    /**
     * Cancels any pending check and schedules a one-shot task 200 ms later on the Timer's thread.
     * The task clears both fields, then posts collapsePlayer to the UI thread unless an
     * orientation change has been flagged.
     */
    private void collapseUnlessRotated() {
        if (_timerForOrientation != null) {
            _timerForOrientation.cancel();
            _timerForOrientation = null;
            _taskForOrientation.cancel();
            _taskForOrientation = null;
        }

        // Always true after the cancel above, so a new timer is created on every call.
        if (_timerForOrientation == null) {
            _timerForOrientation = new Timer();
            _taskForOrientation = new TimerTask() {
                @Override
                public void run() {
                    if (_timerForOrientation != null) {
                        _timerForOrientation.cancel();
                        _timerForOrientation = null;
                        _taskForOrientation.cancel();
                        _taskForOrientation = null;
                    }

                    if (!MainActivity.getInstance().mIsOrientationChanged) {
                        // The task runs on the Timer thread, so the collapse is posted to the UI
                        // thread where views may be changed.
                        MainActivity.getInstance().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                MainActivity.getInstance().collapsePlayer();
                            }
                        });
                    }
                }
            };

            _timerForOrientation.schedule(_taskForOrientation, 200);
        }
    }

    @Override
    public void resumeBackgroundPlaying() {
        try {
            if (player != null && player.isPlaying() && !AppUtils.isNullOrEmpty(mMediaUrl)) {
                mPosition = player.getCurrentPosition();
                setDataSource();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean isPlayingStarted() {
        return true;
    }

    @Override
    public ArrayList<String> getQualityList() {
        return _qualities;
    }

    @Override
    public String getCurrentQuality() {
        // Turns the bare height into a label; for example, "360" gives "360p".
        return String.format("%sp", mQuality);
    }

    @Override
    public void setQuality(String quality) {
        try {
            if (!getCurrentQuality().equals(quality)) {
                changeQuality();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setDragging(boolean status) {
        if (_controller != null) {
            _controller.setDragging(status);
        }
    }

    @Override
    public void stopVideo() {
        if (player != null) {
            player.stop();
        }
    }

    @Override
    public void processPlayingStatus() {
        // Pushes the current position into the controller; this is 0 until the player is prepared.
        _controller.setProgress(getCurrentPosition());
    }

    @Override
    public boolean isPlayerReady() {
        return true;
    }

    @Override
    public View getMoveView() {
        return _controller != null ? _controller.getMoveView() : null;
    }

    @Override
    public boolean getIsRotationLocked() {
        return mIsRotationLocked;
    }

    @Override
    public void setIsRotationLocked(boolean value) {
        mIsRotationLocked = value;
    }

    @Override
    public PlayerYoutubeControllerView getController() {
        return _controller;
    }

    @Override
    public void setController(PlayerYoutubeControllerView controller) {
        _controller = controller;
    }

    @Override
    public AppConstants.ToggleState getShuffleType() {
        return mShuffleType;
    }

    @Override
    public void setShuffleType(AppConstants.ToggleState value) {
        mShuffleType = value;
    }

    @Override
    public AppConstants.RepeatMode getRepeatType() {
        return mRepeatType;
    }

    @Override
    public void setRepeatType(AppConstants.RepeatMode repeatMode) {
        mRepeatType = repeatMode;
    }

    @Override
    public boolean getIsNetworkError() {
        return mIsNetworkError;
    }

    @Override
    public void setIsNetworkError(boolean value) {
        mIsNetworkError = value;
    }
}
