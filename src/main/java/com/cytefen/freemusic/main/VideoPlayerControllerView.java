/*
 * Shows a playback control overlay on top of a host view group and keeps it in step with a
 * VideoPlayerView. setAnchorView inflates the layout and wires the buttons, setMediaPlayer
 * supplies the player the buttons act on, and show attaches the overlay to the anchor. A
 * one-second timer, started in the constructor, refreshes the seek bar and time labels on the UI
 * thread and hides the overlay after five seconds without interaction. Drag state and the
 * last-shown time are shared between the timer and the touch handlers, so a drag suspends both the
 * progress refresh and the auto-hide.
 */
package com.cytefen.freemusic.main;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.cytefen.freemusic.MainActivity;
import com.cytefen.freemusic.R;

import java.util.Date;
import java.util.Formatter;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import unnamed.AppConstants;
import unnamed.AppUtils;

/**
 * A view containing controls for a VideoPlayerView. It contains the
 * buttons like "Play/Pause", "Rewind", "Fast Forward", "Previous/Next",
 * shuffle, repeat, rotation lock and a progress slider. It takes care of
 * synchronizing the controls with the state of the player.
 * <p/>
 * The way to use this class is to instantiate it programatically and
 * attach it with setAnchorView(). The controls are shown on top of the
 * anchor view and disappear after five seconds without interaction.
 */
public class VideoPlayerControllerView extends FrameLayout {
    /**
     * Log tag for the constructor message only; hide logs under a separate literal tag.
     */
    private static final String TAG = "VideoControllerView";

    /**
     * Target of every control action; until setMediaPlayer is called, handlers and refreshes
     * return early.
     */
    private VideoPlayerView mPlayer;

    private boolean mShowing;
    /**
     * True from the start of a seek-bar touch until it is released; while set, setProgress does
     * nothing and the timer does not auto-hide.
     */
    private boolean mDragging;
    /**
     * Milliseconds of inactivity after the last show() before the timer hides the overlay.
     */
    private static final int sDefaultTimeout = 5000;

    private View mRoot;
    private ProgressBar mProgress;
    private TextView mEndTime, mCurrentTime;
    StringBuilder mFormatBuilder;
    Formatter mFormatter;
    private Button buttonPlay;
    private Button buttonForward;
    private Button buttonRewind;
    private Button buttonShuffle;
    private Button buttonRepeat;
    private Button buttonNext;
    private Button buttonPrevious;
    private Button buttonLockRotation;
    private TextView textViewTitle;
    private RelativeLayout layoutNetworkError;
    private ViewGroup layoutBody;

    private Activity mContext;
    private ViewGroup mAnchor;

    /**
     * The context must be an Activity because the timer needs runOnUiThread to touch views from
     * its background thread.
     */
    public VideoPlayerControllerView(Activity context) {
        super(context);

        mContext = context;

        Log.i(TAG, "VideoControllerView");
        startProgress();
    }

    @Override
    public void onFinishInflate() {
        // mRoot is only set by makeControllerView, so this re-wires the controls only if inflation
        // already happened through setAnchorView.
        if (mRoot != null) {
            initControllerView(mRoot);
        }
    }

    /**
     * Only the play icon is refreshed here; shuffle, repeat and rotation icons are bound in
     * initControllerView, so they match the player only if it is set before setAnchorView.
     */
    public void setMediaPlayer(VideoPlayerView player) {
        mPlayer = player;
        updatePausePlay();
    }

    /**
     * Set the view that acts as the anchor for the control view.
     *
     * @param view The view to which to anchor the controller when it is visible.
     */
    public void setAnchorView(ViewGroup view) {
        // Stored for show and hide; the overlay is not added to the anchor until show() runs.
        mAnchor = view;

        FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT
        );

        // Clears any earlier controller layout so repeated calls do not stack copies.
        removeAllViews();
        View v = makeControllerView();
        addView(v, frameParams);

        updatePausePlay();
    }

    /**
     * Create the view that holds the widgets that control playback.
     * Derived classes can override this to create their own.
     *
     * @return The controller view.
     */
    protected View makeControllerView() {
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent; the layout params come from the addView call in setAnchorView.
        mRoot = inflater.inflate(R.layout.video_player_controller, null);

        initControllerView(mRoot);

        return mRoot;
    }

    /**
     * Every lookup may return null when the layout lacks that id, so each listener is installed
     * only behind a null check.
     */
    private void initControllerView(View v) {
        buttonPlay = (Button) v.findViewById(R.id.button_pause);
        if (buttonPlay != null) {
            // Gives the play button initial focus, so key navigation starts there.
            buttonPlay.requestFocus();
            buttonPlay.setOnClickListener(mPauseListener);
        }

        buttonPrevious = (Button) v.findViewById(R.id.button_previous);
        buttonNext = (Button) v.findViewById(R.id.button_next);
        buttonForward = (Button) v.findViewById(R.id.button_forward);
        buttonRewind = (Button) v.findViewById(R.id.button_rewind);
        buttonLockRotation = (Button) v.findViewById(R.id.button_lock_rotation);
        buttonRepeat = (Button) v.findViewById(R.id.button_repeat);
        buttonShuffle = (Button) v.findViewById(R.id.button_shuffle);
        textViewTitle = (TextView) v.findViewById(R.id.song_title);
        layoutNetworkError = (RelativeLayout) v.findViewById(R.id.layout_connection_error);
        layoutBody = (ViewGroup) v.findViewById(R.id.layout_body);

        if (buttonForward != null) {
            buttonForward.setOnClickListener(mFfwdListener);
        }

        if (buttonRewind != null) {
            buttonRewind.setOnClickListener(mRewListener);
        }

        if (buttonShuffle != null) {
            buttonShuffle.setOnClickListener(mShuffleListener);
        }

        if (buttonRepeat != null) {
            buttonRepeat.setOnClickListener(mRepeatListener);
        }

        if (buttonLockRotation != null) {
            buttonLockRotation.setOnClickListener(mLockRotationListener);
        }

        if (layoutBody != null) {
            // A tap on the body area, outside the buttons, dismisses the overlay at once.
            layoutBody.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    hide();
                }
            });
        }

        mProgress = (ProgressBar) v.findViewById(R.id.seekbar_progress);
        if (mProgress != null) {
            if (mProgress instanceof SeekBar) {
                ((SeekBar) mProgress).setOnSeekBarChangeListener(mSeekListener);
            }

            // Provisional scale until the first timer tick, when setProgress replaces the maximum
            // with the duration in seconds.
            mProgress.setMax(1000);
        }

        mEndTime = (TextView) v.findViewById(R.id.time);
        mCurrentTime = (TextView) v.findViewById(R.id.time_current);
        mFormatBuilder = new StringBuilder();
        mFormatter = new Formatter(mFormatBuilder, Locale.getDefault());

        // These bindings read mPlayer and do nothing while it is still null.
        installPrevNextListeners();
        displayLockRotationButton();
        bindShuffleType();
        bindRepeatType();
    }

    private void bindShuffleType() {
        if (mPlayer != null && buttonShuffle != null) {
            AppConstants.ToggleState shuffleMode = mPlayer.mShuffleType;

            int drawableId;

            // Any state other than Off shows the "on" drawable.
            if (shuffleMode == AppConstants.ToggleState.Off) {
                drawableId = R.drawable.abf_yt_player_shuffle_off;
            } else {
                drawableId = R.drawable.abf_yt_player_shuffle_on;
            }

            // Drawables are loaded through the MainActivity singleton's resources, not this view's
            // context.
            buttonShuffle.setBackgroundDrawable(MainActivity.getInstance().getResources().getDrawable(drawableId));
        }
    }

    private void bindRepeatType() {
        if (mPlayer != null && buttonRepeat != null) {
            AppConstants.RepeatMode repeatMode = mPlayer.mRepeatType;

            int drawableId;

            // RepeatAll and RepeatOne have their own icons; any other mode falls through to the
            // off icon.
            if (repeatMode == AppConstants.RepeatMode.RepeatAll) {
                drawableId = R.drawable.abf_yt_player_repeat_all;
            } else if (repeatMode == AppConstants.RepeatMode.RepeatOne) {
                drawableId = R.drawable.abf_yt_player_repeat_one;
            } else {
                drawableId = R.drawable.abf_yt_player_repeat_off;
            }

            buttonRepeat.setBackgroundDrawable(MainActivity.getInstance().getResources().getDrawable(drawableId));
        }
    }

    public void setSongTitle(String title) {
        if (textViewTitle != null) {
            textViewTitle.setText(title);
        }
    }

    /**
     * Show the controller on screen. It will go away
     * automatically after 5 seconds of inactivity.
     */
    public void show() {
        // Centered vertically with wrapped height, unlike the full-size params used for the inner
        // layout in setAnchorView.
        FrameLayout.LayoutParams tlp = new FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT,
                Gravity.CENTER
        );

        // A view can have only one parent, so it is detached first; otherwise addView would throw
        // when show() is called while already showing.
        if (getParent() != null) {
            (((ViewGroup) getParent())).removeView(this);
        }

        // Needs setAnchorView to have run first, since mAnchor is used without a null check here.
        mAnchor.addView(this, tlp);
        mShowing = true;
        // Resets the five-second auto-hide window; the seek, rewind and fast-forward handlers call
        // show() for this reason too.
        _startedTime = new Date().getTime();
    }

    private Timer _timer;
    private TimerTask _task;
    /**
     * Wall-clock milliseconds of the last show(); it starts at 0, so the first tick hides the
     * overlay unless show() ran within the last five seconds.
     */
    long _startedTime;

    /**
     * Starts a single timer for the life of the view (until stopProgress); the null check makes
     * repeat calls no-ops.
     * The constructor calls this, so ticks begin before any anchor or player is set.
     */
    public void startProgress() {
        if (_timer == null) {
            _timer = new Timer();
            _task =
                    new TimerTask() {
                        @Override
                        public void run() {
                            // TimerTask runs on a background thread, and views may only be changed
                            // on the UI thread, so the work is posted there.
                            mContext.runOnUiThread(
                                    new Runnable() {
                                        @Override
                                        public void run() {

                                            try {
                                                long currentTime = new Date().getTime();
                                                // Example: shown at t=10,000 ms, the tick at
                                                // t=16,000 gives 6,000 > 5,000 and hides, unless a
                                                // drag is in progress.
                                                if (currentTime - _startedTime > sDefaultTimeout && !mDragging) {
                                                    hide();
                                                }
                                                setProgress();
                                            } catch (Throwable e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    });
                        }
                    };
            // First tick after one second, then one every second.
            _timer.schedule(_task, 1000, 1000);
        }
    }

    /** Ends the timer of startProgress; the player view calls it when its screen is destroyed. */
    public void stopProgress() {
        if (_timer != null) {
            _timer.cancel();
            // Cleared so that a later startProgress can create a fresh timer, because a cancelled
            // Timer cannot be rescheduled.
            _timer = null;
        }
    }

    public boolean isShowing() {
        return mShowing;
    }

    /**
     * Remove the controller from the screen.
     */
    public void hide() {
        // Nothing to remove from before setAnchorView has supplied an anchor.
        if (mAnchor == null) {
            return;
        }

        try {
            mAnchor.removeView(this);
        } catch (IllegalArgumentException ex) {
            Log.w("MediaController", "already removed");
        }
        mShowing = false;
    }

    /**
     * Value is on the bar's current scale: seconds after the first timer tick, 0–1000 before, and
     * 0 when the layout has no progress bar.
     */
    public int getProgress() {
        if (mProgress == null) {
            return 0;
        }

        return mProgress.getProgress();
    }

    private void setProgress() {
        // Skipped during a drag so the timer does not move the thumb from under the user's finger.
        if (mPlayer == null || mEndTime == null || mProgress == null || mDragging) {
            return;
        }

        int position = mPlayer.getCurrentPosition();
        int duration = mPlayer.getDuration();

        // Integer division truncates; for example 95,400 ms and 240,000 ms become 95 and 240, so
        // the bar runs 0–240 with the thumb at 95.
        position /= 1000; // milliseconds to seconds
        duration /= 1000;

        // A duration over ten hours (36,000 seconds) leaves the bar and labels unchanged.
        if (duration > 36000) {
            return;
        }

        if (mProgress != null) {
            mProgress.setMax(duration);
            mProgress.setProgress(position);
        }

        if (mEndTime != null) {
            mEndTime.setText(AppUtils.secondToString(duration));
        }

        if (mCurrentTime != null)
            mCurrentTime.setText(AppUtils.secondToString(position));

    }

    public void updatePausePlay() {
        // All three must exist, because updatePlayIcon dereferences buttonPlay and the player's
        // state is read.
        if (mRoot == null || buttonPlay == null || mPlayer == null) {
            return;
        }

        updatePlayIcon(mPlayer.isPlaying());
    }

    private void updatePlayIcon(boolean isPlaying) {
        // The icon shows the action a tap will take: pause while playing, play while paused.
        if (isPlaying) {
            buttonPlay.setBackgroundResource(R.drawable.abf_yt_player_pause);
        } else {
            buttonPlay.setBackgroundResource(R.drawable.abf_yt_player_play);
        }
    }

    public void hideNetworkError() {
        if (layoutNetworkError != null) {
            layoutNetworkError.setVisibility(View.GONE);
        }
    }

    private void doPauseResume() {
        if (mPlayer == null) {
            return;
        }

        // Toggles on the player's live state rather than on the current icon, then redraws the
        // icon to match.
        if (mPlayer.isPlaying()) {
            mPlayer.pause();
        } else {
            mPlayer.start();
        }
        updatePausePlay();
    }

    private View.OnClickListener mLockRotationListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (mPlayer == null || buttonLockRotation == null)
                return;

            // The flag is read before the toggle, so each branch sets the icon for the state being
            // switched to.
            if (mPlayer.mIsRotationLocked) {
                buttonLockRotation.setBackgroundResource(R.drawable.abf_yt_player_rotation);
                mPlayer.unlockRotation();
            } else {
                buttonLockRotation.setBackgroundResource(R.drawable.abf_yt_player_rotation_lock);
                mPlayer.lockRotation();
            }
        }
    };

    private View.OnClickListener mShuffleListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (mPlayer == null)
                return;
            mPlayer.doShuffleAction();
            // Redrawn after the player changes its mode, so the icon reflects the new state.
            bindShuffleType();
        }
    };

    private View.OnClickListener mRepeatListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (mPlayer == null)
                return;
            mPlayer.doRepeatAction();
            bindRepeatType();
        }
    };

    private View.OnClickListener mPauseListener = new View.OnClickListener() {
        public void onClick(View v) {
            doPauseResume();
        }
    };

    private View.OnClickListener mRewListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (mPlayer == null) {
                return;
            }

            // The bar is refreshed at once instead of waiting for the next timer tick.
            mPlayer.seekBackward();
            setProgress();

            show();
        }
    };

    private View.OnClickListener mFfwdListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (mPlayer == null) {
                return;
            }

            mPlayer.seekForward();
            setProgress();

            show();
        }
    };

    /**
     * Only playback and navigation controls are toggled; the shuffle, repeat and rotation-lock
     * buttons keep their state.
     */
    @Override
    public void setEnabled(boolean enabled) {
        if (buttonPlay != null) {
            buttonPlay.setEnabled(enabled);
        }
        if (buttonForward != null) {
            buttonForward.setEnabled(enabled);
        }
        if (buttonRewind != null) {
            buttonRewind.setEnabled(enabled);
        }
        if (buttonNext != null) {
            buttonNext.setEnabled(enabled);
        }
        if (buttonPrevious != null) {
            buttonPrevious.setEnabled(enabled);
        }
        if (mProgress != null) {
            mProgress.setEnabled(enabled);
        }

        super.setEnabled(enabled);
    }

    private SeekBar.OnSeekBarChangeListener mSeekListener = new SeekBar.OnSeekBarChangeListener() {
        public void onStartTrackingTouch(SeekBar bar) {
            // Blocks both the timer's progress refresh and its auto-hide for the duration of the
            // drag.
            mDragging = true;
        }

        // Left empty, so the current-time label stays as it was until the thumb is released.
        public void onProgressChanged(SeekBar bar, int progress, boolean fromuser) {
        }

        public void onStopTrackingTouch(SeekBar bar) {
            if (mPlayer == null) {
                return;
            }

            int progress = bar.getProgress();
            // The bar is in seconds and seekTo takes milliseconds; for example, a thumb at 95
            // seeks to 95,000 ms.
            int position = progress * 1000;

            // Playback is paused for the seek and then always resumed, so releasing the thumb also
            // starts a paused video.
            mPlayer.pause();
            mPlayer.seekTo(position);
            mPlayer.start();

            if (mCurrentTime != null)
                mCurrentTime.setText(AppUtils.secondToString(progress));

            mDragging = false;

            // Restarts the auto-hide window from the moment of release.
            show();
        }
    };

    private void installPrevNextListeners() {
        if (buttonNext != null) {
            // Shown whenever the layout has the button; the handler still does nothing until a
            // player is set.
            buttonNext.setVisibility(View.VISIBLE);
            buttonNext.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    if (mPlayer != null)
                        mPlayer.doNext(true);
                }
            });
        }

        if (buttonPrevious != null) {
            buttonPrevious.setVisibility(View.VISIBLE);
            buttonPrevious.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    if (mPlayer != null)
                        mPlayer.doPrevious();
                }
            });
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Redraws the play icon after rotation and similar changes, reading the player's current
        // state.
        super.onConfigurationChanged(newConfig);

        updatePausePlay();
    }

    /**
     * Same state-to-icon mapping as the lock-rotation click handler, used when the controls are
     * first wired.
     */
    public void displayLockRotationButton() {
        if (mPlayer == null || buttonLockRotation == null)
            return;

        int drawableId;
        if (mPlayer.mIsRotationLocked) {
            drawableId = R.drawable.abf_yt_player_rotation_lock;
        } else {
            drawableId = R.drawable.abf_yt_player_rotation;
        }

        buttonLockRotation.setBackgroundResource(drawableId);
    }
}
