/*
 * Inflates a five-button control bar and ties it to one MusicPlayer, registering itself with the
 * player through setController. Each tap calls the player and then redraws the matching icon.
 * Shuffle and repeat icons are read from the player's mShuffleType and mRepeatType fields, and the
 * play icon follows isPlaying. Every handler checks mPlayer for null before acting.
 */
package com.cytefen.freemusic.main;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import com.cytefen.freemusic.MainActivity;
import com.cytefen.freemusic.R;

import unnamed.AppConstants;
import unnamed.MusicPlayer;

/**
 * Control bar whose buttons drive a MusicPlayer; the button icons mirror the player's
 * play, repeat and shuffle state.
 */
public class PlayerApiControllerView extends FrameLayout {
	//views
	private Button _buttonPrevious;
	private Button _buttonNext;
	private Button _buttonPlay;
	private Button _buttonRepeat;
	private Button _buttonShuffle;
	
	//players
	private MusicPlayer mPlayer;

	//listeners
	private View.OnClickListener mPlayPauseListener = new View.OnClickListener() {
		@Override
		public final void onClick(View view) {
			doPlayPause();
    }};
    
	private View.OnClickListener mShuffleListener = new View.OnClickListener() {
		@Override
		public final void onClick(View view) {
			// The icon is rebound after the action so it shows the state the action just set.
			if (mPlayer != null) {
				mPlayer.doShuffleAction();
				bindShuffleType();
			}
    }};
    
	private View.OnClickListener mRepeatListener = new View.OnClickListener() {
		@Override
		public final void onClick(View view) {
			if (mPlayer != null) {
				mPlayer.doRepeatAction();
				bindRepeatType();
			}
    }};
    
	private View.OnClickListener mCloseListener = new View.OnClickListener() {
		@Override
		public final void onClick(View view) {
			if (mPlayer != null) {
				// Close only notifies the player. This bar does not hide or detach itself.
				mPlayer.close();
			}
    }};

	/**
	 * The player must not be null: setController is called on it directly, and bindShuffleType
	 * reads it without a check. Inflating with this as root attaches the layout, so initView can
	 * find the buttons.
	 */
	public PlayerApiControllerView(Context context, MusicPlayer player) {
		super(context);
		
		//generate UI
		MainActivity.getInstance().getLayoutInflater().inflate(R.layout.controller_player_api_view, this);
		
		// Assigned before initView, which binds the repeat and shuffle icons from the player's
		// current state.
		this.mPlayer = player;
		this.mPlayer.setController(this);

		initView();
	}

	private void initView() {
		_buttonRepeat = (Button)findViewById(R.id.btn_repeat);
		_buttonPrevious = (Button)findViewById(R.id.btn_previous);
		_buttonPlay = (Button)findViewById(R.id.btn_play);
		_buttonNext = (Button)findViewById(R.id.btn_next);
		_buttonShuffle = (Button)findViewById(R.id.btn_shuffle);
    
		_buttonRepeat.setOnClickListener(mRepeatListener);
		installPrevNextListeners();
		_buttonPlay.setOnClickListener(mPlayPauseListener);
		_buttonShuffle.setOnClickListener(mShuffleListener);
		
		// Initial icons come from the player's state, not from the layout.
		bindRepeatType();
		bindShuffleType();
	}
	private void bindShuffleType(){
		// Skipped until initView has found the button.
		if (_buttonShuffle != null) {
			// Any state other than Off shows the on icon.
			int shuffleImage = mPlayer.mShuffleType == AppConstants.ToggleState.Off ? R.drawable.abd_ic_action_shuffle_off : R.drawable.abd_ic_action_shuffle_on;
			_buttonShuffle.setBackgroundResource(shuffleImage);
		}
	}
	
	private void bindRepeatType(){
		if (mPlayer != null && _buttonRepeat != null) {
			// RepeatAll and RepeatOne get their own icons; any other mode shows the off icon.
			int repeatImage = mPlayer.mRepeatType == AppConstants.RepeatMode.RepeatAll ? R.drawable.abc_ic_action_repeat_all : mPlayer.mRepeatType == AppConstants.RepeatMode.RepeatOne ? R.drawable.abd_ic_action_repeat_one : R.drawable.abc_ic_action_repeat_off;
			_buttonRepeat.setBackgroundResource(repeatImage);
		}
	}
	
	/**
	 * Asks the player for its current state and redraws the play icon from it.
	 */
	public void updatePausePlay() {
		if (_buttonPlay != null && mPlayer != null) {
			updatePlayIcon(mPlayer.isPlaying());
		}
	}

	/**
	 * Uses the given state instead of asking the player, and still does nothing until the play
	 * button exists.
	 */
	public void updatePausePlay(boolean bIsPlaying) {
		if (_buttonPlay != null && mPlayer != null) {
			updatePlayIcon(bIsPlaying);
		}
	}

	private void updatePlayIcon(boolean bIsPlaying) {
		if (bIsPlaying) {
			_buttonPlay.setBackgroundResource(R.drawable.abc_ic_action_pause);
		}
		else {
			_buttonPlay.setBackgroundResource(R.drawable.abc_ic_action_play);
		}
	}

	private void doPlayPause() {
		if (mPlayer != null) {
			if (mPlayer.isPlaying()) {
				mPlayer.pause();
			}
			else {
				mPlayer.start();
			}
			// Passes the negation of isPlaying as read right after the call. If start() has not
			// yet taken effect, isPlaying is still false and the pause icon is drawn; if it
			// already reads true, the play icon is drawn.
			updatePausePlay(!mPlayer.isPlaying());
		}
	}

	private void installPrevNextListeners() {
		if (_buttonNext != null) {
			// Both step buttons are made visible whatever the layout sets.
			_buttonNext.setVisibility(View.VISIBLE);
			_buttonNext.setOnClickListener(new View.OnClickListener() {
				@Override
				public final void onClick(View view) {
					if (mPlayer != null) {
						// Calls the player's doNext(boolean) overload with true.
						mPlayer.doNext(true);
					}
        }});
		}

		if (_buttonPrevious != null) {
			_buttonPrevious.setVisibility(View.VISIBLE);
			_buttonPrevious.setOnClickListener(new View.OnClickListener() {
				@Override
				public final void onClick(View view){
					if (mPlayer != null) {
						mPlayer.doPrevious();
					}
        }});
		}
	}
}
