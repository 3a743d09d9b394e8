/*
 * Shows a full-screen, secure window that plays a video from a list passed in the starting intent.
 * onCreate hides the status bar and reads the list and the chosen track from the extras. play then
 * adds a VideoPlayerView built from them to a full-screen frame, and onDestroy releases that
 * view's media player.
 */
package com.cytefen.freemusic;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.cytefen.freemusic.main.VideoPlayerView;

import java.util.Vector;

import unnamed.AppUtils;
import unnamed.Track;

public class VideoPlayerActivity extends Activity {

	ViewGroup _layoutContainer;
	VideoPlayerView _videoPlayerView;
	
	private Vector<Track> _videos;
	private Track _videoInfo;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
				
		// Window features must be requested before setContentView, which runs later in onCreate.
		getWindow().requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE);
		setNavVisibility(false);
		
		_layoutContainer = new FrameLayout(this);
		AppUtils.setFullScreen(_layoutContainer);
		
		Bundle extras = getIntent().getExtras();
		Vector<Track> videoList = (Vector<Track>)extras.getSerializable("video_list_info");
		// Copies the passed list, so the player gets its own Vector.
		_videos = new Vector<Track>(videoList);
		_videoInfo = (Track)extras.getSerializable("video_info");
		
		setContentView(_layoutContainer);
		play();
	}

	
	private void play(){
		_videoPlayerView = new VideoPlayerView(this, _videos, _videoInfo);
		AppUtils.setFullScreen(_videoPlayerView);
		_layoutContainer.addView(_videoPlayerView);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}
	
	@SuppressLint("NewApi")
	public void setNavVisibility(boolean visible){		
		final WindowManager.LayoutParams attrs = getWindow().getAttributes(); 
		// Hiding sets FLAG_FULLSCREEN and showing clears it; the change takes effect only once the
		// attributes are written back below.
		if(!visible)
			attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN; 
		else 
			attrs.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN; 
	    getWindow().setAttributes(attrs);
	}

	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// The view is null if onCreate ended before play created it.
		if(_videoPlayerView != null)
			_videoPlayerView.cleanMediaPlayer();
	}
}
