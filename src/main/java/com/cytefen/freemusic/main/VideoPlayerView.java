/*
 * Plays one video at a time from a shared track list through a MediaPlayer drawn into a
 * SurfaceView, with a controller view on top. A track change goes from updateNewVideo to
 * setDataSource, which releases the old player, builds a new one and prepares it asynchronously.
 * onPrepared then attaches the surface, seeks to the saved position, starts playback, installs the
 * completion, info and buffering listeners, and sizes the surface to the video's aspect ratio.
 * Completion leads to doNext, which picks the next list entry from the shuffle and repeat modes.
 * _isReady blocks position reads and relative seeks between a reset and the next prepare.
 */
package com.cytefen.freemusic.main;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.cytefen.freemusic.R;

import java.io.FileDescriptor;
import java.util.Random;
import java.util.Vector;

import unnamed.AppConstants;
import unnamed.AppUtils;
import unnamed.Track;
import unnamed.VideoQueue;

public class VideoPlayerView extends FrameLayout implements MediaPlayer.OnPreparedListener
{
    /**
     * Replaced by a new instance on every source change (see resetMediaPlayer), so callers must
     * not keep a reference from getMediaPlayer across tracks.
     */
    MediaPlayer player;
    SurfaceView videoSurface;
    // The one surface callback; it reads the current player, so every track shares it.
    private SurfaceHolder.Callback _surfaceCallback;
    // Busy view
    private LoadingView _busyView;
    // is ready
    private boolean _isReady = false;
    // Playing info
    private VideoQueue _playingInfo;
    /**
     * Set by lockRotation and cleared by unlockRotation; the view itself only writes it.
     */
    public boolean mIsRotationLocked = false;
    // current position
    public int mPosition;
    private ViewGroup containerView;
    /**
     * Created once in the constructor and kept across tracks; setPlayerController wires it to this
     * view as its player and anchor.
     */
    public VideoPlayerControllerView controller;
    public AppConstants.ToggleState mShuffleType;
    /**
     * Cycled by doRepeatAction and read by doNext to choose between advancing, replaying or
     * stopping at the end of a track.
     */
    public AppConstants.RepeatMode mRepeatType = AppConstants.RepeatMode.RepeatAll;
    public String mMediaUrl;
    // context
    private Activity _context;
    // current video information
    private Track _videoInfo;

    /**
     * Written by pauseForBuffering as it pauses, so it can resume only if playback was running
     * before the pause.
     */
    private boolean _isPlaying;
    /**
     * Taken from the prepared player in onPrepared; the completion listener compares the end
     * position against it.
     */
    private long _currentDuration = 0;

    private boolean isFullScreen;

    /**
     * Builds the queue from the given list and track, inflates the layout and starts preparing the
     * first track; the surface and listeners are set up later, once onPrepared runs.
     */
    public VideoPlayerView(Activity context, Vector<Track> videoList, Track track) {
        super(context);
        _context = context;
        VideoQueue queue = new VideoQueue();
        queue.currentVideoInfo = track;
        queue.videoList = videoList;
        _videoInfo = track;
        _playingInfo = queue;
        // containerView has no initializer, so it is still null here and this branch runs on each
        // construction.
        if (containerView == null) {
            mShuffleType = AppConstants.ToggleState.Off;
            mRepeatType = AppConstants.RepeatMode.RepeatAll;

            LayoutInflater inflater = _context.getLayoutInflater();
            containerView = (ViewGroup) inflater.inflate(R.layout.video_player, null);
            // init controller
            controller = new VideoPlayerControllerView(_context);
            mPosition = 0;
            //--- player ---//
            // init
            player = new MediaPlayer();
            // resetMediaPlayer inside setDataSource releases the player created just above and
            // builds a fresh one before setting the source.
            setDataSource(_videoInfo.filePath);
            //--- visible controller ---//
            setPlayerController();
            controller.hide();
            controller.setSongTitle(_videoInfo.title);
        }
        addView(containerView);
    }

    public SurfaceView getVideoSurface() {
        return videoSurface;
    }

    /**
     * Restarts from the beginning of the new track: mPosition is zeroed so onPrepared will not
     * seek, and any network error left over from the previous track is cleared.
     */
    public void updateNewVideo(Track track) {
        _videoInfo = track;
        mPosition = 0;
        controller.hideNetworkError();
        controller.setSongTitle(track.title);
        setDataSource(_videoInfo.filePath);
    }

    public MediaPlayer getMediaPlayer() {
        return player;
    }

    public SurfaceView getSurfaceView() {
        return videoSurface;
    }

    /**
     * Reloads from mMediaUrl; onPrepared then seeks to mPosition, which is how
     * resumeBackgroundPlaying continues at the same point.
     */
    private void setDataSource() {
        try {
            resetMediaPlayer();
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            player.setDataSource(containerView.getContext(), Uri.parse(mMediaUrl));
            player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                    return false;
                }
            });
            player.setOnPreparedListener(this);
            player.prepareAsync();
        }
        catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * A FileDescriptor is passed through as is; any other object is used by its string form as a
     * path or URL. Any failure, including a null data argument, is caught and printed, and the new
     * player is then left unprepared with _isReady false.
     */
    private void setDataSource(Object data) {
        try {
            resetMediaPlayer();
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            if (data instanceof FileDescriptor) {
                player.setDataSource((FileDescriptor)data);
            }
            else {
                player.setDataSource(data.toString());
            }
            player.setOnPreparedListener(this);
            player.prepareAsync();
        }
        catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs on each successful prepare of a new player. Listeners are attached here, not in
     * setDataSource, because each reset discards them along with the old instance.
     */
    @Override
    public void onPrepared(MediaPlayer mediaplayer)
    {
        _isReady = true;
        hideBusyAnimation();
        _currentDuration = mediaplayer.getDuration();
        setDisplay();
        if (mPosition != 0)
            player.seekTo(mPosition);
        player.start();
        player.setOnErrorListener(null);
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                // Treats the track as finished only if the position is 0 or within 500 ms of the
                // end. For example, with a duration of 180000 and a position of 179700, the gap is
                // 300, so the next track is chosen.
                if (mediaPlayer.getCurrentPosition() == 0 || _currentDuration - mediaPlayer.getCurrentPosition() < 500) {
                    doNext(false);
                }
            }
        });
        player.setOnInfoListener(new MediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(MediaPlayer mediaPlayer, int what, int extra) {
                if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
                    showBusyAnimation();
                } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
                    hideBusyAnimation();
                    if (controller != null)
                        controller.updatePausePlay();
                }
                return false;
            }
        });
        player.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
            @Override
            public void onBufferingUpdate(MediaPlayer mediaPlayer, int percent) {
                if (mediaPlayer.isPlaying()) {
                    hideBusyAnimation();
                }
            }
        });
        // A touch brings the controller back; returning false lets the touch continue to other
        // handlers.
        videoSurface.setOnTouchListener(new OnTouchListener() {
            public boolean onTouch (View view, MotionEvent motionevent){
                controller.show();
                return false;
            }
        });
        scalePlayer();
        controller.updatePausePlay();
    }

    /**
     * Looks up the surface again on each prepare, so the field always points at the inflated
     * layout's surface.
     */
    public void setDisplay() {
        videoSurface = (SurfaceView) containerView.findViewById(R.id.videoSurface);
        setDisplay(videoSurface.getHolder());
    }

    /**
     * Fits the surface to the video's aspect ratio along the screen's shorter side and fills the
     * parent otherwise. With a shorter side of 1080 and a 1280x720 video in portrait, width is
     * 1080 and height is 1080*720/1280 = 607. Any exception, such as a zero width reaching the
     * division, is caught and the old size is kept.
     */
    private void scalePlayer() {
        try {
            ViewGroup.LayoutParams layoutParams;
            layoutParams = videoSurface.getLayoutParams();

            // A portrait video on a landscape screen is limited by height; a landscape video on a
            // portrait screen is limited by width.
            if (player.getVideoHeight() > player.getVideoWidth()) {
                if (_context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    layoutParams.height = AppUtils.getScreenSmallerSize();
                    layoutParams.width = AppUtils.getScreenSmallerSize() * player.getVideoWidth() / player.getVideoHeight();
                }
                else {
                    layoutParams.height = LayoutParams.MATCH_PARENT;
                    layoutParams.width = LayoutParams.MATCH_PARENT;
                }
            }
            else {
                if (_context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    layoutParams.height = LayoutParams.MATCH_PARENT;
                    layoutParams.width = LayoutParams.MATCH_PARENT;
                }
                else {
                    layoutParams.width = AppUtils.getScreenSmallerSize();
                    layoutParams.height = AppUtils.getScreenSmallerSize() * player.getVideoHeight() / player.getVideoWidth();
                }
            }
            videoSurface.setLayoutParams(layoutParams);
        }
        catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public void setDisplay(SurfaceHolder surfaceholder)
    {
        if (player != null) {
            if (surfaceholder == null)
                player.setDisplay(null);
            else
            {
                // Each of these steps requires a non-null holder, so the null case only detaches
                // the display.
                surfaceholder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
                // Removing the previous callback first keeps at most one of this view's callbacks
                // on the holder, even though each prepare calls this method again.
                surfaceholder.removeCallback(_surfaceCallback);
                surfaceholder.addCallback(_surfaceCallback = new SurfaceHolder.Callback() {
                    public void surfaceDestroyed(SurfaceHolder holder)
                    {
                        try {
                            player.setDisplay(null);
                        } catch (Throwable e) {
                        }
                    }
                    public void surfaceCreated(SurfaceHolder holder)
                    {
                        try {
                            player.setDisplay(holder);
                        } catch (Throwable e) {
                        }
                    }
                    @Override
                    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                    }
                });
                // If the surface already exists, surfaceCreated will not fire again, so the player
                // is attached at once; otherwise the callback attaches it when the surface
                // appears.
                if (surfaceholder.getSurface() != null && surfaceholder.getSurface().isValid()) {
                    try {
                        player.setDisplay(surfaceholder);
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Releases the player for good, leaving it null; after this, each public playback method
     * returns a default or does nothing until a new source is set.
     */
    public void cleanMediaPlayer() {
        try {
            // Called as the screen is destroyed: the controller's timer ends with it.
            controller.stopProgress();
            if (player != null)
            {
                if (player.isPlaying()) {
                    player.stop();
                }
                // The listeners are removed before reset and release so no callback can reach this
                // view from the player being torn down.
                player.setOnCompletionListener(null);
                player.setOnErrorListener(null);
                player.setOnPreparedListener(null);
                player.reset();
                player.release();
                player = null;
                mMediaUrl = null;
                mPosition = 0;
                _isReady = false;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public void stopMedia() {
        if (player != null)
            player.stop();
    }

    /**
     * Always ends with a new, idle MediaPlayer in the field. _isReady is cleared first so position
     * reads and relative seeks stop until onPrepared sets it again.
     */
    public void resetMediaPlayer() {
        try {
            _isReady = false;
            if (player != null) {
                if (player.isPlaying())
                    player.stop();
                player.setOnCompletionListener(null);
                player.setOnErrorListener(null);
                player.setOnPreparedListener(null);
                player.reset();
                player.release();
                player = null;
            }
            player = new MediaPlayer();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    //
    // BUSY ANIMATION
    //
    public void showBusyAnimation() {
        // AppUtils returns the view to reuse next time; the touch handler lets a tap on the busy
        // overlay still show the controller.
        _busyView = AppUtils.showBusyAnimation(this, _busyView);
        _busyView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                controller.show();
                return false;
            }
        });
    }

    public void hideBusyAnimation() {
        AppUtils.hideBusyAnimation(this, _busyView);
    }

    /**
     * Steps back 15 seconds and clamps at 0; for example, a position of 10000 gives -5000, which
     * becomes 0.
     */
    public void seekBackward() {
        if (player != null && _isReady) {
            int currentPosition = getCurrentPosition();
            // 15 seconds
            currentPosition -= 15000;
            if (currentPosition < 0) {
                currentPosition = 0;
            }
            player.seekTo(currentPosition);
        }
    }

    /**
     * Steps forward 15 seconds; past the end it lands 1 second before the end. For example, 170000
     * in a 180000 track gives 185000, which becomes 179000.
     */
    public void seekForward() {
        if (player != null && _isReady) {
            int currentPosition = getCurrentPosition();
            currentPosition += 15000;
            if (currentPosition > player.getDuration()) {
                currentPosition = player.getDuration() - 1000;
            }
            player.seekTo(currentPosition);
        }
    }

    /**
     * Returns 0 while a new track is being prepared, so the controller's progress shows the start
     * rather than the released player's position.
     */
    public int getCurrentPosition() {
        if (player != null && _isReady) {
            return player.getCurrentPosition();
        }
        return 0;
    }

    /**
     * Unlike getCurrentPosition, this does not check _isReady, so it asks the player even before
     * it has been prepared.
     */
    public int getDuration() {
        if (player == null)
            return 0;
        return player.getDuration();
    }

    public boolean isPlaying() {
        if (player == null)
            return false;
        return player.isPlaying();
    }

    public void pause() {
        if (player != null)
            player.pause();
    }

    public void seekTo(int position) {
        if (player != null)
            player.seekTo(position);
    }

    public void start() {
        if (player != null)
            player.start();
    }

    public boolean isFullScreen() {
        return isFullScreen;
    }

    public void setFullScreen(boolean fullScreen) {
        isFullScreen = fullScreen;
    }

    /**
     * The controller is anchored again and the surface resized because the screen's orientation
     * decides both the fit and which side is limited.
     */
    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        setPlayerController();
        scalePlayer();
    }

    /**
     * Called by the constructor and on every configuration change; each call shows the controller
     * and refreshes its title from the current track.
     */
    public void setPlayerController() {
        if (controller != null) {
            controller.setMediaPlayer(this);
            controller.setAnchorView(this);
            controller.show();
            controller.setSongTitle(_videoInfo.title);
        }
    }

    public void visibleController(boolean show) {
        if (show) {
            controller.show();
        }
        else {
            controller.hide();
        }
    }

    /**
     * Without shuffle, moves back one entry and wraps from the first to the last; with shuffle,
     * picks any index at random, which may be the current one. An empty list does nothing.
     */
    public void doPrevious() {
        try {
            if (_playingInfo.videoList.size() > 0) {
                int index = _playingInfo.getCurrentIndex();
                if (mShuffleType == AppConstants.ToggleState.On) {
                    Random r = new Random();
                    index = r.nextInt(_playingInfo.videoList.size());
                    _playingInfo.currentVideoInfo = _playingInfo.videoList.get(index);
                    updateNewVideo(_playingInfo.currentVideoInfo);
                }
                else {
                    if (index > 0)
                        index --;
                    else
                        index = _playingInfo.videoList.size() - 1;
                    _playingInfo.currentVideoInfo = _playingInfo.videoList.get(index);
                    updateNewVideo(_playingInfo.currentVideoInfo);
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * After a completed track the player is not playing, so this starts it again, which in the
     * completed state plays from the beginning.
     */
    private void replay() {
        if (player != null) {
            if (player.isPlaying()) {
                player.pause();
            }
            else {
                player.start();
            }
            controller.updatePausePlay();
        }
    }

    /**
     * forceNext is true for a user skip and false for natural completion. In RepeatAll, or with
     * forceNext, the index advances and wraps to 0 after the last entry. Without forceNext,
     * RepeatOne replays the track and Off only refreshes the play button, so playback stops.
     */
    public void doNext(boolean forceNext) {
        try {
            if (_playingInfo.videoList.size() > 0) {
                int index = _playingInfo.getCurrentIndex();
                // shuffle action
                if (mShuffleType == AppConstants.ToggleState.On) {
                    Random r = new Random();
                    index = r.nextInt(_playingInfo.videoList.size());
                    _playingInfo.currentVideoInfo = _playingInfo.videoList.get(index);
                    updateNewVideo(_playingInfo.currentVideoInfo);
                }
                else {
                    // repeat action
                    if (mRepeatType == AppConstants.RepeatMode.RepeatAll) {
                        if (index < _playingInfo.videoList.size() - 1)
                            index ++;
                        else
                            index = 0;
                        _playingInfo.currentVideoInfo = _playingInfo.videoList.get(index);
                        updateNewVideo(_playingInfo.currentVideoInfo);
                    }
                    else if (mRepeatType == AppConstants.RepeatMode.RepeatOne) {
                        if (!forceNext) {
                            replay();
                        }
                        else {
                            if (index < _playingInfo.videoList.size() - 1)
                                index ++;
                            else
                                index = 0;
                            _playingInfo.currentVideoInfo = _playingInfo.videoList.get(index);
                            updateNewVideo(_playingInfo.currentVideoInfo);
                        }
                    }
                    else {
                        if (!forceNext) {
                            controller.updatePausePlay();
                        }
                        else {
                            if (index < _playingInfo.videoList.size() - 1)
                                index ++;
                            else
                                index = 0;
                            _playingInfo.currentVideoInfo = _playingInfo.videoList.get(index);
                            updateNewVideo(_playingInfo.currentVideoInfo);
                        }
                    }
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Advances without wrapping: at the last entry nothing changes, unlike doNext(boolean).
     */
    public void doNext() {
        int index = _playingInfo.getCurrentIndex();
        if (index < _playingInfo.videoList.size() - 1) {
            index++;
            _playingInfo.currentVideoInfo = _playingInfo.videoList.get(index);
            updateNewVideo(_playingInfo.currentVideoInfo);
        }
    }

    public void doRepeatAction() {
        // Cycles RepeatAll to RepeatOne to Off and back to RepeatAll.
        mRepeatType = mRepeatType == AppConstants.RepeatMode.RepeatAll ? AppConstants.RepeatMode.RepeatOne : (mRepeatType == AppConstants.RepeatMode.RepeatOne ? AppConstants.RepeatMode.Off : AppConstants.RepeatMode.RepeatAll);
    }

    public void doShuffleAction() {
        mShuffleType = mShuffleType == AppConstants.ToggleState.On ? AppConstants.ToggleState.Off : AppConstants.ToggleState.On;
    }

    /**
     * Uses the sensor variants so the screen can still turn 180 degrees while keeping its current
     * orientation type.
     */
    public void lockRotation() {
        int orientation;
        if (_context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
            orientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
        }
        else {
            orientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
        }
        // set detected orientation
        _context.setRequestedOrientation(orientation);
        mIsRotationLocked = true;
    }

    public void unlockRotation() {
        _context.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        mIsRotationLocked = false;
    }

    /**
     * Only acts while playing with a non-empty URL: it saves the position, and setDataSource then
     * reloads that URL and seeks back to it in onPrepared.
     */
    public void resumeBackgroundPlaying() {
        try {
            if (player != null) {
                if (player.isPlaying() && !AppUtils.isNullOrEmpty(mMediaUrl)) {
                    mPosition = player.getCurrentPosition();
                    setDataSource();
                }
            }
        }
        catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Pauses while less than 10 seconds of media is buffered and resumes once enough is buffered.
     * For example, with a 300000 ms duration, 3 percent gives 9000, below 10000, so playback
     * pauses; 4 percent gives 12000, so it resumes if it was playing.
     */
    private void pauseForBuffering(int percent) {
        try {
            if (player != null) {
                int secondary = player.getDuration() * percent / 100;
                if (secondary < 10000 && percent < 100) {
                    _isPlaying = player.isPlaying();
                    player.pause();
                }
                else {
                    if (_isPlaying) {
                        player.start();
                    }
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
