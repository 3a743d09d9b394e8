/*
 * Inflates the player's loading layout into itself and sets match-parent params in the
 * constructor, so whoever adds it need not pass any.
 */
package com.cytefen.freemusic.main;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import com.cytefen.freemusic.R;

/**
 * Full-size overlay shown over the player. It is clickable, so it takes taps and views beneath it
 * do not receive them.
 */
public class LoadingPlayerView extends FrameLayout {

	public LoadingPlayerView(Context context) {
		super(context);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.abc_loading_player_view, this);
		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);
		setLayoutParams(params);
		setClickable(true);
	}
}
