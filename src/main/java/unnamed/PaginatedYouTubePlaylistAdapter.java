/*
 * Shows a paged list of YouTube playlists in which a null last element stands for a footer row.
 * That row becomes a loading spinner or, when a network error is flagged, a load-more row; every
 * other row is drawn by the parent adapter.
 */
package unnamed;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cytefen.freemusic.MainActivity;
import com.cytefen.freemusic.R;

import java.util.Vector;

public final class PaginatedYouTubePlaylistAdapter extends YouTubePlaylistAdapter
{
    /**
     * Picks which footer layout getView inflates; this class only reads it.
     */
    public boolean mIsNetworkError;
    
    public PaginatedYouTubePlaylistAdapter(final Vector<Playlist> playlists)
    {
        super(playlists,false,null);
    }
    
    @Override
    public final View getView(final int position, final View convertView, final ViewGroup parent)
    {
        final LayoutInflater inflater = MainActivity.getInstance().getLayoutInflater();
        // Footer views are inflated without the parent's id marker, so the parent re-inflates them
        // if they come back as convertView.
        if (position == _playlists.size() - 1 && _playlists.lastElement() == null)
        {// loading view
            if (!mIsNetworkError)
            {
                return inflater.inflate(R.layout.row_row_loading_view, null);
            }
            else
            {
                return inflater.inflate(R.layout.row_row_load_more, null);
            }
        }
        else
        {
            return super.getView(position, convertView, parent);
        }
    }
    
}
