/*
 * Builds the add-to-playlist dialog body by inflating the shared template and placing a
 * PlaylistsView of the given source type in its content area. The same dialog goes to the list,
 * through mDialog, and to the header's close button, so both paths end by dismissing that one
 * dialog.
 */
package com.cytefen.freemusic.main;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.cytefen.freemusic.MainActivity;
import com.cytefen.freemusic.R;

import unnamed.AppConstants;
import unnamed.AppUtils;

/**
 * Dialog content holding a PlaylistsView in add mode. The dialog is handed to the list so that a
 * finished pick dismisses the dialog instead of navigating back.
 */
public class AddVideoToPlaylistPopupView extends FrameLayout {
	public PlaylistsView mPlaylistView;
	private AppConstants.SourceType _playlistType;
	private Dialog _dialog;
	public AddVideoToPlaylistPopupView(Context context, Dialog dialog, AppConstants.SourceType playlistType) {
		super(context);
		_dialog = dialog;
		_playlistType = playlistType;
		ViewGroup layout;
		// Inflated with a null root, so the template's own layout params are not applied until it
		// is added to this FrameLayout below.
		layout = (ViewGroup) MainActivity.getInstance().getLayoutInflater().inflate(R.layout.main_template_view, null);
		mPlaylistView = new PlaylistsView(MainActivity.getInstance(), _playlistType);
		mPlaylistView.mDialog = dialog;
		((ViewGroup)layout.findViewById(R.id.layout_content)).addView(mPlaylistView);
		addView(layout);
		// init must run after addView, because its findViewById calls search this view's children,
		// and the header exists only once the template is attached.
		init();
	}

	private void init() {
		// The header's left button closes the dialog without adding anything.
		findViewById(R.id.layout_header_left).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				_dialog.dismiss();
			}
		});
		((TextView)findViewById(R.id.text_view_title)).setText(AppUtils.getString(R.string.add_video_to_playlist));
	}

}
