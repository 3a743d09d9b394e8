/*
 * Lists the user's stored playlists behind a fixed "add new" row, and offers rename and remove
 * through a popup menu on each row. Create and edit share one dialog. After any save or delete,
 * the list is reloaded from the playlist store (all playlists, or only those of the adapter's
 * source type) and passed to setDataSource, which refreshes the view.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.RadioButton;
import android.widget.TextView;

import com.cytefen.freemusic.MainActivity;
import com.cytefen.freemusic.R;

import java.util.UUID;
import java.util.Vector;

import unnamed.AppConstants.SourceType;

public final class PlaylistAdapter extends BaseAdapter
{
	/**
	 * Loads thumbnails for playlists that have a local resource id; URL thumbnails go through the
	 * shared UrlImageLoader instead.
	 */
	ImageLoader _localImageLoader;

	private static final String TAG = "Adapter Play list";
	private Activity _context;
	public Vector<MusicCategory> mPlaylists;
	/**
	 * Null means the adapter lists every playlist; otherwise reloads are filtered to this type,
	 * and new playlists are locked to it.
	 */
	private SourceType _playlistType;

	public PlaylistAdapter(Activity activity, Vector<MusicCategory> playlists, SourceType playlistType)
	{
		_context = activity;
		this.mPlaylists = playlists;
		_playlistType = playlistType;
		_localImageLoader = new ImageLoader(MainActivity.getInstance().getApplicationContext());

	}

	public final void setDataSource(Vector<MusicCategory> playlists)
	{
		this.mPlaylists = playlists;
		notifyDataSetChanged();
	}

	@Override
	public final View getView(int position, View convertView, final ViewGroup parent)
	{
		View view = null;
		Log.i(TAG, TAG + " " + TAG);
		LayoutInflater inflater = _context.getLayoutInflater();
		// Row 0 is always the "add new" row, so data rows are shifted down by one.
		if (position == 0)
		{
			view = inflater.inflate(R.layout.row_row_add_new, null);
		}
		else
		{
			// Position 3 maps to mPlaylists element 2 because of the leading row.
			final MusicCategory playlistInfo = mPlaylists.elementAt(position - 1);
			view = inflater.inflate(R.layout.row_row_playlist, null);

			TextView txtTitle = (TextView) view.findViewById(R.id.text_view_title);
			txtTitle.setText(playlistInfo.name);
			ImageView imgThumb = (ImageView) view.findViewById(R.id.image_view_thumb);
			// A local resource id takes priority over an image URL; with neither, the inflated
			// layout's own image stays.
			if (!AppUtils.isNullOrEmpty(playlistInfo.resourceId))
				_localImageLoader.displayImage(playlistInfo.resourceId, imgThumb, R.drawable.thumb);
			else if (!AppUtils.isNullOrEmpty(playlistInfo.imageUrl))
			{
				imgThumb.setImageResource(R.drawable.thumb1);
				UrlImageLoader.getInstance().displayImage(playlistInfo.imageUrl, imgThumb);
			}

			TextView txtNumOfSongs = (TextView) view.findViewById(R.id.text_view_video_count);
			txtNumOfSongs.setText(playlistInfo.videoCount + "");

			TextView txtNumOfSongs2 = (TextView) view.findViewById(R.id.text_view_video_count_1);
			txtNumOfSongs2.setText(playlistInfo.getDisplayCount());
			ImageView imgIsOffline = (ImageView) view.findViewById(R.id.image_view_save);
			imgIsOffline.setVisibility(playlistInfo.type == SourceType.Offline ? View.VISIBLE : View.INVISIBLE);
			ImageView imgAction = (ImageView) view.findViewById(R.id.image_view_more);
			// The tag carries the playlist to showActionMenu, which reads it back from the clicked
			// view.
			imgAction.setTag(playlistInfo);
			imgAction.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					showActionMenu(v);
				}
			});
			// The favourites playlist, matched by id against the localized string, gets no action
			// menu and so cannot be renamed or removed here.
			imgAction
					.setVisibility(playlistInfo.id.equals(MainActivity.getInstance().getString(R.string.favourites)) ? View.GONE : View.VISIBLE);
		}

		return view;
	}

	@Override
	public final int getCount()
	{
		// One extra row for the leading "add new" entry, so an empty list still has a count of 1.
		return mPlaylists.size() + 1;
	}

	@Override
	public final Object getItem(int position)
	{
		// Row 0 has no backing playlist, so callers must handle a null item.
		if (position == 0)
			return null;
		else
			return mPlaylists.elementAt(position - 1);
	}

	@Override
	public final long getItemId(int position)
	{
		return position;
	}

	@Override
	protected final void finalize() throws Throwable
	{
		super.finalize();
	}

	@SuppressLint("NewApi")
	public final void showActionMenu(final View v)
	{
		final PopupMenu popupMenu = new PopupMenu(_context, v);
		popupMenu.getMenuInflater().inflate(R.menu.row_row_playlist, popupMenu.getMenu());
		popupMenu.show();
		popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
		{
			@Override
			public boolean onMenuItemClick(MenuItem item)
			{
				if (item.getItemId() == R.id.menu_item_rename)
				{
					showEditPlaylist((MusicCategory) v.getTag());
				}
				else if (item.getItemId() == R.id.menu_item_remove)
				{
					final MusicCategory playlistInfo = (MusicCategory) v.getTag();
					showRemoveConfirmation(playlistInfo);
				}
				// Returning false reports the click as not consumed; both actions are already
				// started above.
				return false;
			}
		});
	}

	private void showRemoveConfirmation(final MusicCategory playlistInfo)
	{
		AlertDialog.Builder builder;

		builder = new AlertDialog.Builder(_context, AlertDialog.THEME_HOLO_LIGHT);

		builder.setTitle("Confirmation");
		// The confirmation string is expected to contain a format slot that receives the playlist
		// name.
		builder.setMessage(String.format(MainActivity.getInstance().getString(R.string.confirm_delete_playlist), playlistInfo.name));

		builder.setPositiveButton("OK", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				try
				{
					// For offline playlists, a track's downloaded song is deleted only when the
					// store reports it was removed from this playlist.
					if (playlistInfo.type == SourceType.Offline)
					{
						for (Track track : playlistInfo.videoList)
						{
							if (com.google.android.gms.common.api.UserPlaylists.Store.removeSongInOfflinePlaylist(track.id, playlistInfo.id))
								AppManager.deleteSong(track);
						}

					}
					com.google.android.gms.common.api.UserPlaylists.Store.removePlaylist(playlistInfo.id);
					// Reloads from the store, not from mPlaylists, so the list matches what was
					// actually saved.
					if (_playlistType == null)
						setDataSource(com.google.android.gms.common.api.UserPlaylists.Store.getAllPlaylists());
					else
						setDataSource(com.google.android.gms.common.api.UserPlaylists.Store.getAllPlaylists(_playlistType));
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		});
		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				dialog.cancel();
			}
		});
		builder.show();
	}

	/**
	 * Passing null opens the dialog in create mode; a playlist opens it in edit mode with its name
	 * filled in.
	 */
	public final void showEditPlaylist(final MusicCategory playlistInfo)
	{

		AlertDialog.Builder builder = new AlertDialog.Builder(_context);
		LayoutInflater inflater = _context.getLayoutInflater();
		final View v = inflater.inflate(R.layout.playlist_view, null);
		builder.setView(v);
		ViewGroup playlistType = (ViewGroup) v.findViewById(R.id.layout_playlist_type);
		// The online/offline chooser is shown only when the version flag becomeDL is set.
		if (!AppManager.getVersion().becomeDL)
			playlistType.setVisibility(View.GONE);
		else
			playlistType.setVisibility(View.VISIBLE);

		final EditText editTextName = (EditText) v.findViewById(R.id.editTextName);
		final RadioButton radioButtonOffline = (RadioButton) v.findViewById(R.id.radio_btn_offline);
		final RadioButton radioButtonOnline = (RadioButton) v.findViewById(R.id.radio_btn_online);

		if (playlistInfo == null)
		{
			builder.setTitle("Create new Playlist");
			// When the adapter is bound to one source type, a new playlist is forced to that type
			// and the radio buttons are disabled.
			if (_playlistType != null)
			{
				radioButtonOffline.setEnabled(false);
				radioButtonOnline.setEnabled(false);
				if (_playlistType == SourceType.Online)
					radioButtonOnline.setChecked(true);
				else
					radioButtonOffline.setChecked(true);
			}

		}
		else
		{
			builder.setTitle("Edit Playlist");
			editTextName.setText(playlistInfo.name);
			if (playlistInfo.type == SourceType.Online)
				radioButtonOnline.setChecked(true);
			else
				radioButtonOffline.setChecked(true);
			// An existing playlist's type cannot be changed, only its name.
			radioButtonOffline.setEnabled(false);
			radioButtonOnline.setEnabled(false);
		}

		// handled by the button listener set after the dialog is shown
		builder.setPositiveButton("Ok", new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{

			}
		});
		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				dialog.cancel();
			}
		});
		final AlertDialog dialog = builder.create();
		dialog.setOnShowListener(new DialogInterface.OnShowListener()
		{
			@Override
			public void onShow(DialogInterface dialog)
			{
				editTextName.requestFocus();
				InputMethodManager imgr = (InputMethodManager) MainActivity.getInstance().getSystemService(Context.INPUT_METHOD_SERVICE);
				imgr.showSoftInput(editTextName, InputMethodManager.SHOW_IMPLICIT);
			}
		});
		dialog.show();
		// getButton returns the button only after show(); replacing its listener here stops the
		// dialog from dismissing itself, so this handler closes it with cancel().
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View view)
			{
				// In create mode a fresh playlist gets a random UUID id; in edit mode the passed
				// object is changed in place.
				MusicCategory p = playlistInfo;
				if (playlistInfo == null)
				{
					p = new MusicCategory();
					p.id = UUID.randomUUID().toString();
				}

				p.name = editTextName.getText().toString();
				p.type = radioButtonOffline.isChecked() ? SourceType.Offline : SourceType.Online;

				try
				{
					com.google.android.gms.common.api.UserPlaylists.Store.savePlaylistInfo(p);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				// The list is reloaded even if saving threw, since that exception is only printed.
				if (_playlistType == null)
					setDataSource(com.google.android.gms.common.api.UserPlaylists.Store.getAllPlaylists());
				else
					setDataSource(com.google.android.gms.common.api.UserPlaylists.Store.getAllPlaylists(_playlistType));
				dialog.cancel();

			}

		});

	}

}
