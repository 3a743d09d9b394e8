/*
 * A playback control overlay for a video player: it inflates either a mini or a full controller
 * layout, wires its buttons, seek bar and quality popup to an IPlayerView, and keeps the icons in
 * step with the player's state. show() adds the view to the anchor and restarts a countdown;
 * hide() removes it. A one-second Timer, which runs only while the view is attached, hides the
 * overlay once the countdown passes and asks the player to process its playing status on each
 * tick. mShowing, mDragging and _startedTime are shared between the UI handlers and that tick,
 * which runs on the UI thread. setAnchorView must come before show(), and a player must be set
 * before the handlers can act.
 */
package com.cytefen.freemusic.main;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.cytefen.freemusic.MainActivity;
import com.cytefen.freemusic.R;
import com.cytefen.freemusic.views.ViewListPopupWindow;

import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import unnamed.AppConstants;
import unnamed.AppUtils;
import unnamed.AppManager;
import unnamed.QualityAdapter;

@SuppressLint({ "WrongViewCast" })
public class PlayerYoutubeControllerView extends FrameLayout {

	private static final String TAG = "VideoControllerView";

	// The player that every button acts on; set through setMediaPlayer, and most handlers check it
	// for null.
	private IPlayerView mPlayer;
	// The container that show() adds this view to and hide() removes it from; while it is null,
	// hide() returns early.
	private ViewGroup mAnchor;
	// The inflated controller layout; updatePausePlay(boolean) and updateNetworkError treat null
	// as not built yet.
	private View mRoot;
	// A group, because its icon is either its own background (when it has no children) or its
	// first child ImageView.
	private ViewGroup buttonPlay;
	private View buttonNext;
	private View buttonPrevious;
	private View buttonForward;
	private View buttonRewind;
	private View buttonResumeApp;
	private View buttonCollapse;
	private View buttonSettings;
	
	private View buttonClose;
	
	private View buttonZoom;
	
	// For the shuffle, repeat and rotation buttons, child 0 must be an ImageView, since the bind
	// methods cast it to one.
	private ViewGroup buttonShuffle;
	private ViewGroup buttonRepeat;
	
	private ViewGroup layoutBody;
	
	private ViewGroup buttonLockRotation;
	// Shown by updateNetworkError, and hidden by hideNetworkError or by the retry tap on the play
	// button.
	private RelativeLayout layoutNetworkError;
	
	private View layoutPlayerHeader;
	private View imgMove;
	
	private TextView textViewTitle;
	
	// Its max is set to 1000, so its value is a per-mille of the duration, not milliseconds.
	private ProgressBar mProgress;
	private TextView mEndTime, mCurrentTime;
	// Set true only by show() when playback has started, and false by hide(); the timer hides the
	// overlay only while this is true.
	private boolean mShowing;
	// Set by seek-bar tracking or setDragging; it blocks both auto-hide and setProgress.
	private boolean mDragging;
	// Milliseconds after _startedTime before the timer hides the overlay; since the check runs
	// once per second, the hide lands between 4 and about 5 seconds.
	private static final int sDefaultTimeout = 4000;
	private Context mContext;
	// Non-null only while a quality popup is open; item clicks and dismissal both clear it.
	private ViewListPopupWindow _popupQuality;

	// Time in ms of the last show() or setDragging() call; it is the base of the auto-hide
	// countdown.
	long _startedTime;
	private Timer _timer;
	private TimerTask _task;
	// Picks the mini layout and forces the portrait-style play and pause icons.
	private boolean _isMiniPlayer = false;
	
	public PlayerYoutubeControllerView(Context context) {
		super(context);
		mContext = context;

		Log.i(TAG, "VideoControllerView");
		
		startProgress();
	}

	// Only the play/pause icon is refreshed here; the shuffle, repeat and rotation icons are bound
	// in initControllerView, so they match the player only if it was set before setAnchorView.
	public void setMediaPlayer(IPlayerView player) {
		mPlayer = player;
		updatePausePlay();
	}

	/**
	 * Set the view that acts as the anchor for the control view.
	 * 
	 * @param view
	 *            The view to which to anchor the controller when it is visible.
	 */
	public void setAnchorView(ViewGroup view, boolean isMiniPlayer) {
		// Calling this again rebuilds the whole controller, so it can switch between the mini and
		// full layouts; every view field is looked up again.
		_isMiniPlayer = isMiniPlayer;
		mAnchor = view;
		FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT);

		// Keeps a single inflated layout as the only child.
		removeAllViews();
		View v = makeControllerView(isMiniPlayer);
		addView(v, frameParams);
	}

	protected View makeControllerView(boolean isMiniPlayer) {
		LayoutInflater inflate = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// With a null root, the layout's own root params are dropped; setAnchorView supplies
		// MATCH_PARENT params when it adds the view.
		mRoot = inflate.inflate(
				isMiniPlayer ? R.layout.controller_player_mini_view : R.layout.controller_player_custom_view,
				null);
		initControllerView(mRoot);

		return mRoot;
	}

	// Each layout may lack some of these views, so every wiring step is null-guarded and both
	// layouts share this method. The whole body is one try, so a failure skips the steps after it.
	private void initControllerView(View v) {
		try {
			buttonPlay = (ViewGroup) v.findViewById(R.id.btn_pause);
			if (buttonPlay != null) {
				// Gives the play button initial focus.
				buttonPlay.requestFocus();
				buttonPlay.setOnClickListener(mPauseListener);
			}
	
			buttonPrevious = v.findViewById(R.id.btn_previous);
			buttonNext = v.findViewById(R.id.btn_next);
			
			buttonForward = v.findViewById(R.id.btn_forward);
			buttonRewind = v.findViewById(R.id.btn_rewind);
			
			buttonLockRotation = (ViewGroup) v.findViewById(R.id.btn_lock_rotation);
			buttonCollapse = v.findViewById(R.id.btn_player_minimize);
			buttonResumeApp = v.findViewById(R.id.btn_resume_player);
			
			buttonRepeat = (ViewGroup) v.findViewById(R.id.btn_repeat);
			buttonShuffle = (ViewGroup) v.findViewById(R.id.btn_shuffle);
			buttonSettings = v.findViewById(R.id.btn_settings);
			
			buttonZoom = v.findViewById(R.id.btn_zoom);
			
			buttonClose = v.findViewById(R.id.btn_player_close);
	
			layoutPlayerHeader = v.findViewById(R.id.layout_player_header);
			imgMove = v.findViewById(R.id.img_move);
			
			textViewTitle = (TextView) v.findViewById(R.id.song_title);

			layoutNetworkError = (RelativeLayout) v.findViewById(R.id.layout_connection_error);
			
			layoutBody = (ViewGroup) v.findViewById(R.id.layout_body);

			if (buttonSettings != null) {
				buttonSettings.setOnClickListener(mSettingsListener);
			}
	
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
	
			if (buttonCollapse != null) {
				buttonCollapse.setOnClickListener(mCollapseListener);
			}
	
			if (buttonResumeApp != null) {
				buttonResumeApp.setOnClickListener(mResumeAppListener);
			}
			
			if (buttonZoom != null) {
				buttonZoom.setOnClickListener(mZoomListener);
			}
	
			if (buttonClose != null) {
				buttonClose.setOnClickListener(mCloseListener);
			}
			
			// A tap on the body hides the overlay, except while a network error is shown.
			if(layoutBody != null){
				layoutBody.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						if(!mPlayer.getIsNetworkError())
							hide();
					}
				});
			}
	
			mProgress = (ProgressBar) v.findViewById(R.id.seekbar_progress);
			if (mProgress != null) {
				// Only a SeekBar gets the drag listener; a plain ProgressBar only displays
				// progress.
				if (mProgress instanceof SeekBar) {
					SeekBar seeker = (SeekBar) mProgress;
					seeker.setOnSeekBarChangeListener(mSeekListener);
				}
				mProgress.setMax(1000);
			}
	
			mEndTime = (TextView) v.findViewById(R.id.time);
			mCurrentTime = (TextView) v.findViewById(R.id.time_current);
	
			// These run after all the fields above are found, since they read them.
			installPrevNextListeners();
			displayLockRotationButton();
			bindShuffleType();
			bindRepeatType();
			
			// If the player is already in an error state, the overlay shows the error at once.
			if(mPlayer.getIsNetworkError())
				updateNetworkError();
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
	
	// Any state other than Off shows the "on" icon.
	private void bindShuffleType(){
		try{
			if (mPlayer != null && buttonShuffle != null) {
				int iconID = R.drawable.abf_yt_player_shuffle_off;
				AppConstants.ToggleState state = mPlayer.getShuffleType();
				if (state == AppConstants.ToggleState.Off) {
					iconID = R.drawable.abf_yt_player_shuffle_off;
				} else {
					iconID = R.drawable.abf_yt_player_shuffle_on;
				}
	
				ImageView icon = (ImageView) buttonShuffle.getChildAt(0);
				icon.setImageResource(iconID);
			}
		}catch (Throwable e) {
			e.printStackTrace();
		}
	}
	
	// Modes other than RepeatAll and RepeatOne fall back to the "off" icon.
	private void bindRepeatType(){
		try{
			if (mPlayer != null && buttonRepeat != null) {
				int iconID = R.drawable.abf_yt_player_repeat_off;
				AppConstants.RepeatMode state = mPlayer.getRepeatType();
				if (state == AppConstants.RepeatMode.RepeatAll) {
					iconID = R.drawable.abf_yt_player_repeat_all;
				} else if (state == AppConstants.RepeatMode.RepeatOne) {
					iconID = R.drawable.abf_yt_player_repeat_one;
				} else {
					iconID = R.drawable.abf_yt_player_repeat_off;
				}
	
				ImageView icon = (ImageView) buttonRepeat.getChildAt(0);
				icon.setImageResource(iconID);
			}
		}catch (Throwable e) {
			e.printStackTrace();
		}
	}

	// Does nothing before a layout has been inflated.
	public void setSongTitle(String title) {
		if (textViewTitle != null) {
			textViewTitle.setText(title);
		}
	}

	/**
	 * Show the controller on screen. It will go away automatically after 4
	 * seconds of inactivity.
	 */
	public void show() {
		try {
			// When playback has not started, nothing happens and mShowing keeps its value.
			if (mPlayer.isPlayingStarted()) {
				FrameLayout.LayoutParams tlp = new FrameLayout.LayoutParams(
						FrameLayout.LayoutParams.MATCH_PARENT,
						FrameLayout.LayoutParams.WRAP_CONTENT,
						Gravity.BOTTOM);
				// addView throws IllegalStateException for a child that already has a parent, so
				// the view is detached from any earlier parent first.
				if (getParent() != null) {
					((ViewGroup) getParent()).removeView(this);
				}

				// The header is made visible only when the main activity is not in front.
				if (!MainActivity.getInstance().IsInFront && layoutPlayerHeader != null) {
					layoutPlayerHeader.setVisibility(View.VISIBLE);
				}

				mAnchor.addView(this, tlp);

				// Restarts the auto-hide countdown.
				_startedTime = new Date().getTime();
				MainActivity.getInstance().showPlayerHeader();
				mShowing = true;
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	public void startProgress() {
		// Only one timer runs per view, even if this is called again. It starts in the
		// constructor, before any player is set, and fires first after 1 s, then every 1 s. It
		// stops when the view leaves its window (hidden or discarded) and starts again when the
		// view comes back.
		if (_timer == null) {
			_timer = new Timer();
			_task = new TimerTask() {
				public void run() {
					MainActivity.getInstance().runOnUiThread(new Runnable() {
						public void run() {
							try {
								// hide the controls after the timeout, then
								// refresh the player status
								long diff = new Date().getTime() - _startedTime;
								if (diff > sDefaultTimeout && !mDragging && !mPlayer.getIsNetworkError()&& mShowing) {
									hide();
								}
	
								mPlayer.processPlayingStatus();
							} catch (Throwable e) {
								e.printStackTrace();
							}
						}
					});
				}
			};
	
			_timer.schedule(_task, 1000, 1000);
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Each show() re-adds the view and so re-attaches it, which restarts the timer that the
		// last detach cancelled.
		startProgress();
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// A cancelled Timer cannot schedule again, so the field is cleared and startProgress makes
		// a new one.
		if (_timer != null) {
			_timer.cancel();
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
		// Without an anchor, mShowing is left unchanged.
		if (mAnchor == null) {
			return;
		}
		// Removing the view from an attached anchor detaches it, which stops the timer through
		// onDetachedFromWindow.
		try {
			mAnchor.removeView(this);
			hideQualityOptions();
			MainActivity.getInstance().hidePlayerHeader();
		} catch (Throwable ex) {
			Log.w("MediaController", "already removed");
		}
		// Cleared even when the removal above failed.
		mShowing = false;
	}

	public void hideQualityOptions() {
		if (_popupQuality != null) {
			// Dismissing fires the popup's dismiss listener, which clears the field.
			_popupQuality.dismiss();
		}
	}

	/** Moves the 0-1000 seek bar and the time labels to the play position (ms), unless the user drags. */
	public void setProgress(int position) {
		int duration = mPlayer == null ? 0 : mPlayer.getDuration();
		if (mProgress == null || mDragging || duration <= 0) {
			return;
		}
		// For example, position 90000 with duration 180000 gives 1000*90000/180000 = 500, and the
		// labels read secondToString(180) and secondToString(90). The long multiply avoids int
		// overflow once position passes about 2147483 ms.
		mProgress.setProgress((int) (1000L * position / duration));
		if (mEndTime != null) {
			mEndTime.setText(AppUtils.secondToString(duration / 1000));
		}
		if (mCurrentTime != null) {
			mCurrentTime.setText(AppUtils.secondToString(position / 1000));
		}
	}

	public int getProgress() {
		// On the 0-1000 scale, not in ms.
		return mProgress == null ? 0 : mProgress.getProgress();
	}

	// Reads the state from the player itself; unlike the overload, it does not check mRoot.
	public void updatePausePlay() {
		try {
			if (buttonPlay != null && mPlayer != null) {
				updatePlayIcon(mPlayer.isPlaying());
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	public void updatePausePlay(boolean isPlaying) {
		try {
			if (mRoot == null || buttonPlay == null || mPlayer == null) {
				return;
			}
	
			updatePlayIcon(isPlaying);
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
	
	// A mini player, or any orientation other than landscape, uses the portrait drawables; the
	// full landscape layout uses the other set. The icon goes on the button's background when it
	// has no children, otherwise on its first child. The notification is refreshed on every call.
	private void updatePlayIcon(boolean isPlaying){
		try{
			int iconID = R.drawable.abf_yt_player_play;
			if (isPlaying) {
				if (_isMiniPlayer
						|| MainActivity.getInstance().getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
					iconID = R.drawable.btn_pause_portrait;
				} else {
					iconID = R.drawable.abf_yt_player_pause;
				}
	
				if (buttonPlay.getChildCount() == 0) {
					buttonPlay.setBackgroundResource(iconID);
				} else {
					ImageView icon = (ImageView) buttonPlay.getChildAt(0);
					icon.setImageResource(iconID);
				}
			} else {
				if (_isMiniPlayer
						|| MainActivity.getInstance().getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
					iconID = R.drawable.btn_play_portrait;
				} else {
					iconID = R.drawable.abf_yt_player_play;
				}
	
				if (buttonPlay.getChildCount() == 0) {
					buttonPlay.setBackgroundResource(iconID);
				} else {
					ImageView icon = (ImageView) buttonPlay.getChildAt(0);
					icon.setImageResource(iconID);
				}
			}
	
			MainActivity.getInstance().refreshNotificationState();
		}catch (Throwable e) {
			e.printStackTrace();
		}
	}
	
	public void hideNetworkError() {
		if(layoutNetworkError!=null)
			layoutNetworkError.setVisibility(View.GONE);
	}

	// Shows the overlay (only if playback has started), shows the error layout with a play icon,
	// and swaps the play button's listener for a one-shot retry.
	public void updateNetworkError() {
		try {
			if (mRoot == null || buttonPlay == null || mPlayer == null || layoutNetworkError == null) {
				return;
			}
	
			show();
			layoutNetworkError.setVisibility(View.VISIBLE);
			updatePlayIcon(false);
	
			buttonPlay.setOnClickListener(new OnClickListener() {
	
				public void onClick(View v) {
					layoutNetworkError.setVisibility(View.GONE);
	
					// Replays the current item of the shared playing list.
					MainActivity.getInstance().play(AppManager.mPlayingListInfo.currentVideoInfo, AppManager.mPlayingListInfo.videoList, false);
	
					// Puts back the normal listener, so the next tap toggles pause and play again.
					buttonPlay.setOnClickListener(mPauseListener);
				}
			});
	
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	private void doPauseResume() {
		try {
			if (mPlayer != null) {
				if (mPlayer.isPlaying()) {
					mPlayer.pause();
				} else {
					mPlayer.start();
				}
	
				// The icon follows the player's state after the call rather than an assumed
				// result.
				updatePausePlay(mPlayer.isPlaying());
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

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

	// Makes both buttons visible and sends taps to the player, skipping them while no player is
	// set.
	private void installPrevNextListeners() {
		try {
			if (buttonNext != null) {
				buttonNext.setVisibility(View.VISIBLE);
				buttonNext.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						if (mPlayer != null) {
							mPlayer.doNext(true);
						}
					}
				});
			}
	
			if (buttonPrevious != null) {
				buttonPrevious.setVisibility(View.VISIBLE);
				buttonPrevious.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						if (mPlayer != null) {
							mPlayer.doPrevious();
						}
					}
				});
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	// The orientation last received by onConfigurationChanged.
	public int mOrientation;

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		mOrientation = newConfig.orientation;

		// update pause or play image
		updatePausePlay();
	}

	// Shows the locked or unlocked icon from the player's current rotation lock.
	public void displayLockRotationButton() {
		try{
			if (mPlayer != null && buttonLockRotation != null) {
				int iconID = R.drawable.abf_yt_player_rotation;
	
				if (mPlayer.getIsRotationLocked()) {
					iconID = R.drawable.abf_yt_player_rotation_lock;
				} else {
					iconID = R.drawable.abf_yt_player_rotation;
				}
	
				ImageView icon = (ImageView) buttonLockRotation.getChildAt(0);
				icon.setImageResource(iconID);
			}
		}catch (Throwable e) {
			e.printStackTrace();
		}
	}

	public View getMoveView() {
		return imgMove;
	}

	// Also restarts the countdown, so the overlay stays up a full timeout after the drag state
	// changes.
	public void setDragging(boolean isDragging) {
		mDragging = isDragging;
		_startedTime = new Date().getTime();
	}

	private OnClickListener mPauseListener = new View.OnClickListener() {
		public void onClick(View v) {
			doPauseResume();
		}
	};

	private OnClickListener mShuffleListener = new View.OnClickListener() {
		// The action runs first, then the icon is rebound from the player's new state.
		public void onClick(View v) {
			if (mPlayer != null) {
				mPlayer.doShuffleAction();
				bindShuffleType();
			}
		}
	};
	
	private OnClickListener mRepeatListener = new View.OnClickListener() {
		public void onClick(View v) {
			if (mPlayer != null) {
				mPlayer.doRepeatAction();
				bindRepeatType();
			}
		}
	};

	// While the user drags the thumb, mDragging stops the periodic progress
	// updates; the new position is applied once tracking stops.
	private SeekBar.OnSeekBarChangeListener mSeekListener = new SeekBar.OnSeekBarChangeListener() {
		public void onStartTrackingTouch(SeekBar bar) {
			mDragging = true;
		}

		public void onProgressChanged(SeekBar bar, int progress,
				boolean fromuser) {
		}

		public void onStopTrackingTouch(SeekBar bar) {

			try {
				if (mPlayer != null) {
					// For example, progress 250 with a duration of 200000 ms seeks to
					// 250*200000/1000 = 50000 ms.
					int progress = bar.getProgress();

					// Pause, seek, then start, in that order; the bar's 0-1000 value is turned into
					// ms of the duration. mDragging is cleared before show() so the new countdown applies.
					int position = (int) ((long) progress * mPlayer.getDuration() / 1000);
					mPlayer.pause();
					mPlayer.seekTo(position);
					mPlayer.start();

					if (mCurrentTime != null) {
						mCurrentTime.setText(AppUtils.secondToString(position / 1000));
					}
					
					mDragging = false;
					
					show();
				}
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
	};

	private OnClickListener mRewListener = new View.OnClickListener() {
		public void onClick(View v) {
			// Seeking goes through show(), which restarts the auto-hide countdown.
			if (mPlayer != null) {
				mPlayer.seekBackward();
				show();
			}
		}
	};

	private OnClickListener mFfwdListener = new View.OnClickListener() {
		public void onClick(View v) {
			if (mPlayer != null) {
				mPlayer.seekForward();
				show();
			}
		}
	};

	private OnClickListener mSettingsListener = new View.OnClickListener() {
		// An empty quality list opens no popup. Each tap builds a new popup and replaces the
		// stored reference.
		public void onClick(View v) {
			try {

				final ArrayList<String> items = mPlayer.getQualityList();
				if (items.size() == 0) {
					return;
				}

				_popupQuality = new ViewListPopupWindow(getContext());

				_popupQuality.setAdapter(new QualityAdapter(getContext(), items, mPlayer.getCurrentQuality()));
				_popupQuality.setAnchorView(v);
				_popupQuality.setBackgroundDrawable(MainActivity.getInstance().getResources().getDrawable(R.color.bg_settings));
		        
				// A fixed width of 60 points, converted to pixels.
				_popupQuality.setWidth(AppUtils.pointToPixels(60));
				_popupQuality.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);

				// When not in landscape, the popup is shifted up by (items + 1) * 30 points; for
				// example, 3 items give -120 points.
				if (MainActivity.getInstance().getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
					_popupQuality.setVerticalOffset(0 - ((items.size() + 1) * AppUtils.pointToPixels(30)));
				}

				_popupQuality.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						// The chosen quality is passed to the player as its string from the list.
						mPlayer.setQuality(items.get(position));

						_popupQuality.dismiss();
						_popupQuality = null;
					}
				});

				_popupQuality.setOnDismissListener(new PopupWindow.OnDismissListener() {

					public void onDismiss() {
						_popupQuality = null;
					}
				});

				_popupQuality.show();

			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
	};
	
	private OnClickListener mCollapseListener = new View.OnClickListener() {
		public void onClick(View v) {
			if (mPlayer != null) {
				mPlayer.collapse();
			}
		}
	};

	private OnClickListener mResumeAppListener = new View.OnClickListener() {
		// FLAG_ACTIVITY_REORDER_TO_FRONT brings an existing MainActivity to the front instead of
		// stacking a new instance.
		public void onClick(View v) {
			try {

				Intent intent = new Intent(MainActivity.getInstance(), MainActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				MainActivity.getInstance().startActivity(intent);

			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
	};
	
	private OnClickListener mZoomListener = new View.OnClickListener() {
		public void onClick(View v) {
			if (mPlayer != null) {
				mPlayer.doZoom();
			}
		}
	};
	
	private OnClickListener mCloseListener = new View.OnClickListener() {
		public void onClick(View v) {
			if (mPlayer != null) {
				mPlayer.close();
			}
		}
	};

	private OnClickListener mLockRotationListener = new View.OnClickListener() {
		public void onClick(View v) {
			
			try{
				if (mPlayer != null && buttonLockRotation != null) {
					// The icon is switched from the previous lock state before the player is told
					// to lock or unlock.
					if (mPlayer.getIsRotationLocked()) {
						ImageView icon = (ImageView) buttonLockRotation.getChildAt(0);
						icon.setImageResource(R.drawable.abf_yt_player_rotation);
						mPlayer.unlockRotation();
					} else {
						ImageView icon = (ImageView) buttonLockRotation.getChildAt(0);
						icon.setImageResource(R.drawable.abf_yt_player_rotation_lock);
						mPlayer.lockRotation();
					}
				}
			}catch (Throwable e) {
				e.printStackTrace();
			}
		}
	};

}
