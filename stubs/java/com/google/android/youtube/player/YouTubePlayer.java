// Stand-in for the YouTube Android Player API, which no registry here serves: the player interface and its listener types, members the app uses.
package com.google.android.youtube.player;

public interface YouTubePlayer {
	int FULLSCREEN_FLAG_CUSTOM_LAYOUT = 1;

	void cueVideo(String videoId, int timeMillis);

	void loadVideo(String videoId, int timeMillis);

	void play();

	void pause();

	boolean isPlaying();

	void release();

	void setFullscreen(boolean fullscreen);

	void setFullscreenControlFlags(int flags);

	void setShowFullscreenButton(boolean show);

	void setPlayerStyle(PlayerStyle style);

	void setPlaybackEventListener(PlaybackEventListener listener);

	void setPlayerStateChangeListener(PlayerStateChangeListener listener);

	void setOnFullscreenListener(OnFullscreenListener listener);

	interface Provider {
		void initialize(String developerKey, OnInitializedListener listener);
	}

	interface OnInitializedListener {
		void onInitializationSuccess(Provider provider, YouTubePlayer player, boolean wasRestored);

		void onInitializationFailure(Provider provider, YouTubeInitializationResult result);
	}

	interface PlaybackEventListener {
		void onPlaying();

		void onPaused();

		void onStopped();

		void onBuffering(boolean isBuffering);

		void onSeekTo(int newPositionMillis);
	}

	interface PlayerStateChangeListener {
		void onLoading();

		void onLoaded(String videoId);

		void onAdStarted();

		void onVideoStarted();

		void onVideoEnded();

		void onError(ErrorReason reason);
	}

	interface OnFullscreenListener {
		void onFullscreen(boolean isFullscreen);
	}

	/**
	 * Only DEFAULT, unlike the API, which also has MINIMAL and CHROMELESS.
	 */
	enum PlayerStyle {
		DEFAULT
	}

	/**
	 * A single reason, unlike the API's longer list.
	 */
	enum ErrorReason {
		NOT_PLAYABLE
	}
}
