/*
 * Lets the user search the device's videos by name and play one of the results. createView builds
 * an empty list and a search box. Pressing Enter runs getData against MediaStore and passes the
 * matches to setDataSource, which swaps the adapter's list and toggles a no-result view. mSongList
 * is both what the adapter shows and what play receives as the list, so the two are always
 * replaced together. As a TabInfo it reports the fixed title "Local" and no left header item.
 */
package unnamed;

import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;

import com.cytefen.freemusic.MainActivity;
import com.cytefen.freemusic.R;

import java.util.Vector;

public final class LocalVideoSearchFragment extends Fragment implements TabInfo
{
	/**
	 * Non-null exactly while the no-result view is inside layout_content.
	 */
	View					_viewNoItem;
	
	/**
	 * Replaced on every search rather than changed in place.
	 */
	public Vector<Track>	mSongList;
	private SongAdapter		_adapter;
	private ViewGroup		_contentView;

	/**
	 * Creates a new instance of this fragment.
	 * 
	 * @return The new instance.
	 */
	public static LocalVideoSearchFragment newInstance()
	{
		return new LocalVideoSearchFragment();
	}

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return createView();
	}

	/**
	 * Returns the device videos whose display name contains the filter, ignoring case, sorted by
	 * display name in ascending order. A null or empty filter returns an empty list without
	 * querying. Any failure is printed and the rows collected so far are returned.
	 */
	private Vector<Track> getData(String filter)
	{
		Vector<Track> dataSource = new Vector<Track>();

		if (AppUtils.isNullOrEmpty(filter))
			return dataSource;
		
		Cursor cursor = null;
		try
		{
			// Rows arrive sorted by display name, so matches keep that order.
			String sortOrder = MediaStore.Video.Media.DISPLAY_NAME + " ASC";

			String[] projection =
			{ MediaStore.Video.Media.DATA, MediaStore.Video.Media._ID, MediaStore.Video.Media.SIZE, MediaStore.Video.Media.DURATION, MediaStore.Video.Media.DISPLAY_NAME, MediaStore.Video.Media.ARTIST };

			String[] filePaths = null;

			// No selection is passed, so every device video is read and the filtering happens in
			// Java. A null cursor makes getCount throw, which the catch turns into an empty
			// result.
			cursor = MainActivity.getInstance().getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection, null, null, sortOrder);
			int n = cursor.getCount();

			filePaths = new String[n];
			for (int i = 0; i < filePaths.length; i++)
			{
				cursor.moveToPosition(i);
				// getColumnIndex returns -1 for a missing column, which makes the getter fail and
				// ends the scan through the catch.
				int duration = cursor.getInt(cursor.getColumnIndex(MediaStore.Video.Media.DURATION));
				// Rows with a duration of zero or less are skipped, and their slot in filePaths stays
				// null.
				if (duration > 0)
				{
					filePaths[i] = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DATA));
					Track item = new Track();
					item.filePath = filePaths[i];
					// The file path also serves as the track id.
					item.id = filePaths[i];
					item.resourceId = cursor.getInt(cursor.getColumnIndex(MediaStore.Video.Media._ID));
					// MediaStore reports duration in milliseconds. Dividing by 1000 keeps whole
					// seconds, so 125400 becomes 125.
					item.duration = cursor.getInt(cursor.getColumnIndex(MediaStore.Video.Media.DURATION)) / 1000;
					item.authorName = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.ARTIST));
					if (AppUtils.isNullOrEmpty(item.authorName))
						item.authorName = "<unknown>";

					item.title = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DISPLAY_NAME));
					// The match is a plain substring test after lowercasing both sides, so "cat"
					// matches "Concatenate.mp4".
					if (item.title.toLowerCase().contains(filter.toLowerCase()))
						dataSource.add(item);
				}
			}
		}
		catch (Throwable e)
		{
			e.printStackTrace();
		}
		finally
		{
			if (cursor != null)
				cursor.close();
		}

		return dataSource;
	}

	private View createView()
	{
		// A null filter yields an empty list, so nothing is listed until the first search.
		mSongList = getData(null);

		LayoutInflater inflater = MainActivity.getInstance().getLayoutInflater();
		_contentView = (ViewGroup) inflater.inflate(R.layout.search_video_view, null);
		ListView listView = (ListView) _contentView.findViewById(R.id.listView);
		_adapter = new SongAdapter(mSongList, AppConstants.ListType.Normal);
		listView.setAdapter(_adapter);
		listView.setFastScrollEnabled(true);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			public final void onItemClick(AdapterView<?> parent, View view, final int position, final long id)
			{
				// The track is looked up by the row id cast to int, not by position, so this
				// relies on the adapter's ids equalling positions.
				Track track = (Track)_adapter.getItem((int)id);
				// The current results are passed as the list that goes with the played track.
				MainActivity.getInstance().play(track, mSongList, true);
			}
		});
		
		final AutoCompleteTextView tvSearch = (AutoCompleteTextView)_contentView.findViewById(R.id.edit_text_search);
		tvSearch.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Only the key-down half of Enter starts a search; the matching key-up falls
				// through to return false.
				if ((event.getAction() == KeyEvent.ACTION_DOWN) &&(keyCode == KeyEvent.KEYCODE_ENTER))
				{
					String query = tvSearch.getText().toString().trim();
					// Blank input returns false so the Enter key event is not consumed.
					if (AppUtils.isNullOrEmpty(query))
						return false;
					
					mSongList = getData(tvSearch.getText().toString().trim());
					// setDataSource assigns mSongList itself as well, so the assignment above is
					// repeated there.
					setDataSource(mSongList);
					AppUtils.hideKeyboard();
					return true;
				}
				return false;
			}
		});

		return _contentView;
	}

	/**
	 * Shows the "no video found" view for an empty list, adding it only once, and removes it when
	 * results come back. createView must have run first, since this uses _contentView and
	 * _adapter.
	 */
	public void setDataSource(Vector<Track> songs)
	{
		// layout_content is looked up on every call rather than stored.
		ViewGroup layout = (ViewGroup) _contentView.findViewById(R.id.layout_content);
		if (songs.size() == 0)
		{
			if (_viewNoItem == null)
			{
				_viewNoItem = AppUtils.createNoItem(MainActivity.getInstance(), MainActivity.getInstance().getString(R.string.no_video_found));
				layout.addView(_viewNoItem);
			}
		}
		else if (_viewNoItem != null)
		{
			layout.removeView(_viewNoItem);
			_viewNoItem = null;
		}
		mSongList = songs;
		_adapter.setDataSource(mSongList);
		// The adapter is refreshed on every call, including when the no-result view is shown for
		// an empty list.
		_adapter.notifyDataSetChanged();
	}

	@Override
	public String getTitle()
	{
		// A fixed string, not a resource, so it is not translated.
		return "Local";
	}

	@Override
	public String getLeftTitle() {
		// No left title and no click listener; getLeftTitleType reports HeaderStyle.None for the
		// left item.
		return null;
	}

	@Override
	public View.OnClickListener getOnClickListener() {
		return null;
	}

	@Override
	public AppConstants.HeaderStyle getLeftTitleType() {
		return AppConstants.HeaderStyle.None;
	}
}
