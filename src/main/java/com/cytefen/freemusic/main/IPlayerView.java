/*
 * Declares what the app needs from a player view; apart from the FrameLayout constructor it has no
 * behaviour of its own. Code holding an IPlayerView can play, pause, seek, step through tracks,
 * change quality, shuffle and repeat, toggle full screen and rotation lock, and show or hide the
 * controls and spinner, whatever player backs it. It links to a PlayerYoutubeControllerView
 * through getController and setController. The outcome of resolving a stream URL arrives through
 * the two onVideoMp4URL callbacks.
 */
package com.cytefen.freemusic.main;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;

import unnamed.AppConstants;
import unnamed.ResultListener;
import unnamed.Track;

/**
 * Abstract player surface that the app drives. It covers playback, seeking, quality, shuffle and
 * repeat, rotation lock, full screen and busy state. Subclasses supply the actual player.
 */
public abstract class IPlayerView extends FrameLayout{

	public abstract void lockRotation();

	public abstract void unlockRotation(); 

	public abstract PlayerYoutubeControllerView getController();

	public abstract void setController(PlayerYoutubeControllerView controller);

	public abstract View getMoveView();

	public IPlayerView(Context context) {
		super(context);
	}

	public abstract void resumeBackgroundPlaying();

	public abstract void updateNewVideo(Track newTrack);

	public abstract void setPlayerController(boolean visible);

	public abstract void showBusyAnimation();

	public abstract void hideBusyAnimation();

	public abstract void stopVideo();

	public abstract void resetMediaPlayer();

	public abstract boolean isPlaying();

	public abstract boolean pause();

	public abstract void start();

	public abstract void processPlayingStatus();

	public abstract boolean isPlayerReady();

	public abstract boolean isPlayingStarted();

	/**
	 * Positions and durations are plain ints, and each subclass decides their unit.
	 */
	public abstract int getCurrentPosition();

	public abstract int getDuration();

	public abstract void doShuffleAction();

	public abstract void doRepeatAction();

	public abstract boolean onBackPressed();

	public abstract void doNext();
	
	public abstract void doPrevious();

	public abstract void close();

	/**
	 * The scale of progress is set by the subclass.
	 */
	public abstract void seekTo(int progress);

	public abstract void seekBackward();

	public abstract void seekForward();

	public abstract void setDragging(boolean isDragging);

	public abstract boolean isFullScreen();
	public abstract void setFullScreen(boolean isFullScreen);

	public abstract void doZoom();

	public abstract ArrayList<String> getQualityList();

	public abstract String getCurrentQuality();

	public abstract void setQuality(String quality);

	/**
	 * Callbacks for the outcome of resolving a video's stream URL for a given id and quality.
	 */
	public abstract void onVideoMp4URLFailed(String id, String quality, ResultListener.ResultCode resultCode);

	public abstract void onVideoMp4URLSuccess();

	public abstract void setRepeatType(AppConstants.RepeatMode repeatType);

	public abstract AppConstants.ToggleState getShuffleType();

	public abstract AppConstants.RepeatMode getRepeatType();

	public abstract void setShuffleType(AppConstants.ToggleState shuffleType);

	/**
	 * Overload of doNext() that takes an extra isFinished flag.
	 */
	public abstract void doNext(boolean isFinished);

	public abstract boolean getIsRotationLocked();

	public abstract void setIsRotationLocked(boolean isRotationLocked);

	public abstract void visibleController(boolean isVisible);

	public abstract boolean getIsNetworkError();

	public abstract void setIsNetworkError(boolean isNetworkError);

	public abstract void cleanMediaPlayer();

	public abstract void collapse();
}
