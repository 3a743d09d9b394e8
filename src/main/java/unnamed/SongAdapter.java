/*
 * Feeds a list view with Track rows: getView hands each track to AppUtils.getVideoView along with
 * one shared click listener, the list's type and an optional local-thumbnail loader. That listener
 * later reads the Track back from the clicked view's tag to open AppManager's menu. The backing
 * Vector is kept by reference, so a caller that changes it in place must call notifyDataSetChanged
 * itself; setDataSource swaps it and notifies. A null list always becomes an empty one. The loader
 * for local files is made lazily and then reused for every row.
 */
package unnamed;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.cytefen.freemusic.MainActivity;

import java.util.Vector;

/**
 * Base adapter of every track list: rows drawn by AppUtils.getVideoView, the row's action button
 * opens the track menu for the list's type.
 */
public class SongAdapter extends BaseAdapter {
	/**
	 * Never null: both the constructor and setDataSource replace null with an empty Vector.
	 * Subclasses may read it directly.
	 */
	protected Vector<Track> _videoList;
	private AppConstants.ListType _listType;
	private SongActionListener _songActionListener;
	private ImageLoader _localImageLoader;

	/**
	 * One instance serves every row. With a null tag the last argument is false. Any failure, such
	 * as a tag that is not a Track, is printed and the tap does nothing.
	 */
	private View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			try {
				Track track = (Track) v.getTag();
				// Local files (a file path) have no YouTube page to watch.
				AppManager.showVideoMenu(v, _listType, _songActionListener, track != null && AppUtils.isNullOrEmpty(track.filePath));
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
	};

	public SongAdapter(Vector<Track> videoList, AppConstants.ListType listType) {
		// Delegates with no action listener, so showVideoMenu receives null.
		this(videoList, listType, null);
	}

	public SongAdapter(Vector<Track> videoList, AppConstants.ListType listType, SongActionListener songActionListener) {
		_videoList = videoList != null ? videoList : new Vector<Track>();
		_listType = listType;
		_songActionListener = songActionListener;
	}

	public void setDataSource(Vector<Track> videoList) {
		_videoList = videoList != null ? videoList : new Vector<Track>();
		// Notifying at once makes the list redraw with the new count.
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return _videoList.size();
	}

	@Override
	public Object getItem(int position) {
		// Like Vector.elementAt, this throws for a position outside 0 to size-1.
		return _videoList.elementAt(position);
	}

	@Override
	public long getItemId(int position) {
		// The position is the id, so ids move when items are added or removed.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Track track = _videoList.elementAt(position);
		// Thumbnails of local files come from the MediaStore loader, made on the first such row.
		if (_localImageLoader == null && !AppUtils.isNullOrEmpty(track.filePath)) {
			// Created at most once per adapter. Lists with only online tracks never create it and
			// pass null to getVideoView.
			_localImageLoader = new ImageLoader(MainActivity.getInstance());
		}
		return AppUtils.getVideoView(convertView, track, onClickListener, _listType, _localImageLoader);
	}
}
