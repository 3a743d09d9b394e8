/*
 * Shows YouTube playlists as rows with a title, a thumbnail and a track count. Rows are recycled
 * only when they carry this layout's id marker, and each thumbnail is reloaded only when its URL
 * changes.
 */
package unnamed;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cytefen.freemusic.MainActivity;
import com.cytefen.freemusic.R;

import java.util.Vector;

public class YouTubePlaylistAdapter extends BaseAdapter
{

	public Vector<Playlist> _playlists;
	boolean _hasAction;
	PlaylistListener _youtubePlaylistListener;

	public YouTubePlaylistAdapter(Vector<Playlist> playlists, boolean hasAction, PlaylistListener listener)
	{
		_playlists = playlists;
		_hasAction = hasAction;
		_youtubePlaylistListener = listener;
	}

	public void setDataSource(Vector<Playlist> playlists)
	{
		_playlists = playlists;
		notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, final ViewGroup parent)
	{
		LayoutInflater inflater = MainActivity.getInstance().getLayoutInflater();
		if (convertView == null)
		{
			convertView = inflater.inflate(R.layout.row_row_youtube_playlist, null);
			// The layout resource id is reused as the view id to mark rows inflated here, so views
			// of other layouts, such as a subclass footer, get replaced instead of rebound.
			convertView.setId(R.layout.row_row_youtube_playlist);
		}
		else
		{
			if (convertView.getId() != R.layout.row_row_youtube_playlist)
			{
				convertView = inflater.inflate(R.layout.row_row_youtube_playlist, null);
				convertView.setId(R.layout.row_row_youtube_playlist);
			}
		}
		// A position beyond the list returns the row unbound.
		if (position < _playlists.size())
		{
			Playlist playlist = _playlists.elementAt(position);
			TextView txtTitle = (TextView) convertView.findViewById(R.id.text_view_title);
			txtTitle.setText(playlist.title);
			ImageView imgThumb = ((ImageView) convertView.findViewById(R.id.image_view_thumb));
			// The thumbnail's tag remembers the URL it was loaded for, and the compare ignores
			// case. A recycled row showing the same URL is left alone; otherwise a placeholder is
			// set before the new load starts.
			if (imgThumb.getTag() == null || (imgThumb.getTag() != null && !imgThumb.getTag().toString().equalsIgnoreCase(playlist.thumbUrl)))
			{
				imgThumb.setTag(playlist.thumbUrl);
				imgThumb.setImageResource(R.drawable.thumb1);
				UrlImageLoader.getInstance().displayImage(playlist.thumbUrl, imgThumb);
			}

			TextView txtNumSongs = (TextView) convertView.findViewById(R.id.text_view_num_songs);
			txtNumSongs.setText(playlist.getDisplayNumTracks());
			ImageView action = (ImageView) convertView.findViewById(R.id.image_view_action);
			action.setTag(playlist);
			// The action icon is hidden for every row, whatever _hasAction says.
			action.setVisibility(View.GONE);
		}

		return convertView;
	}

	@Override
	public int getCount()
	{
		return _playlists.size();
	}

	@Override
	public Object getItem(int position)
	{
		// Unlike getView, this does not check the range, so an out-of-range position throws.
		return _playlists.elementAt(position);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	protected void finalize() throws Throwable
	{
		super.finalize();
	}
}
