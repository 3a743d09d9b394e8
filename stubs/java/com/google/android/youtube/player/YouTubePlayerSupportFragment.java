// Stand-in for the YouTube Android Player API, which no registry here serves: a fragment whose plain player takes ids and reports to the app's listeners as a player would, playing nothing.
package com.google.android.youtube.player;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class YouTubePlayerSupportFragment extends Fragment implements YouTubePlayer.Provider {
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private YouTubePlayer.OnInitializedListener mPendingListener;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return new FrameLayout(inflater.getContext());
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		deliverInitialization();
	}

	/**
	 * The developer key is ignored and every call ends in onInitializationSuccess with wasRestored
	 * false, while the real fragment checks the key and the YouTube service and can call
	 * onInitializationFailure instead.
	 */
	public void initialize(String developerKey, YouTubePlayer.OnInitializedListener listener) {
		mPendingListener = listener;
		if (getView() != null)
			deliverInitialization();
	}

	// Answers a pending initialize once the fragment has its view; waits for the next view otherwise.
	private void deliverInitialization() {
		mHandler.post(new Runnable() {
			public void run() {
				YouTubePlayer.OnInitializedListener listener = mPendingListener;
				if (listener == null || getView() == null)
					return;
				mPendingListener = null;
				listener.onInitializationSuccess(YouTubePlayerSupportFragment.this, new Player(), false);
			}
		});
	}

	private final class Player implements YouTubePlayer {
		private PlaybackEventListener mPlaybackListener;
		private PlayerStateChangeListener mStateListener;
		private OnFullscreenListener mFullscreenListener;
		private String mVideoId;
		private boolean mPlaying;
		private boolean mReleased;

		private void checkReleased() {
			if (mReleased)
				throw new IllegalStateException("This YouTubePlayer has been released");
		}

		public void cueVideo(final String videoId, int timeMillis) {
			checkReleased();
			mVideoId = videoId;
			mPlaying = false;
			mHandler.post(new Runnable() {
				public void run() {
					if (!mReleased && mStateListener != null) {
						mStateListener.onLoading();
						mStateListener.onLoaded(videoId);
					}
				}
			});
		}

		/**
		 * timeMillis is ignored and nothing plays, so onVideoEnded and onError never come, while
		 * the real player starts at that offset.
		 */
		public void loadVideo(final String videoId, int timeMillis) {
			checkReleased();
			mVideoId = videoId;
			mPlaying = true;
			mHandler.post(new Runnable() {
				public void run() {
					if (!mReleased && mStateListener != null) {
						mStateListener.onLoading();
						mStateListener.onLoaded(videoId);
						mStateListener.onVideoStarted();
					}
					if (!mReleased && mPlaybackListener != null)
						mPlaybackListener.onPlaying();
				}
			});
		}

		public void play() {
			checkReleased();
			if (mVideoId == null || mPlaying)
				return;
			mPlaying = true;
			mHandler.post(new Runnable() {
				public void run() {
					if (!mReleased && mPlaybackListener != null)
						mPlaybackListener.onPlaying();
				}
			});
		}

		public void pause() {
			checkReleased();
			if (!mPlaying)
				return;
			mPlaying = false;
			mHandler.post(new Runnable() {
				public void run() {
					if (!mReleased && mPlaybackListener != null)
						mPlaybackListener.onPaused();
				}
			});
		}

		public boolean isPlaying() {
			checkReleased();
			return mPlaying;
		}

		public void release() {
			mReleased = true;
			mPlaying = false;
		}

		/**
		 * Only the listener hears of the change; no view enters or leaves fullscreen as it does
		 * with the real player.
		 */
		public void setFullscreen(final boolean fullscreen) {
			checkReleased();
			mHandler.post(new Runnable() {
				public void run() {
					if (!mReleased && mFullscreenListener != null)
						mFullscreenListener.onFullscreen(fullscreen);
				}
			});
		}

		public void setFullscreenControlFlags(int flags) {
			checkReleased();
		}

		public void setShowFullscreenButton(boolean show) {
			checkReleased();
		}

		public void setPlayerStyle(PlayerStyle style) {
			checkReleased();
		}

		public void setPlaybackEventListener(PlaybackEventListener listener) {
			checkReleased();
			mPlaybackListener = listener;
		}

		public void setPlayerStateChangeListener(PlayerStateChangeListener listener) {
			checkReleased();
			mStateListener = listener;
		}

		public void setOnFullscreenListener(OnFullscreenListener listener) {
			checkReleased();
			mFullscreenListener = listener;
		}
	}
}
