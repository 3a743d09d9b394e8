/*
 * Inflates the general loading layout into itself and matches its parent in both directions. It is
 * built the same way as the player's loading overlay but uses a different layout.
 */
package com.cytefen.freemusic.main;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import com.cytefen.freemusic.R;

/**
 * Full-size busy overlay. It is clickable so that touches stop here instead of reaching the
 * content below.
 */
public class LoadingView extends FrameLayout {

	public LoadingView(Context context) {
		super(context);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.abc_loading_view, this);
		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);
		setLayoutParams(params);
		setClickable(true);
	}
}
