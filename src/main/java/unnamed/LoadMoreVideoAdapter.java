/*
 * Extends SongAdapter with a footer row. A null element at the end of the track vector shows a
 * loading row, or a load-more row when mIsNetworkError is true. All other positions render as
 * normal song rows.
 */
package unnamed;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cytefen.freemusic.MainActivity;
import com.cytefen.freemusic.R;

import java.util.Vector;

public final class LoadMoreVideoAdapter extends SongAdapter {
    /**
     * This is read only when the footer row is bound, so the footer switches layouts only after
     * the list calls getView for that row again.
     */
    public boolean mIsNetworkError;

    public LoadMoreVideoAdapter(Vector<Track> videoList, AppConstants.ListType listType, SongActionListener songActionHandler) {
        super(videoList, listType, songActionHandler);
    }

    public LoadMoreVideoAdapter(Vector<Track> videoList, AppConstants.ListType listType) {
        super(videoList, listType);
    }

    /**
     * The one-argument form defaults the list type to Normal.
     */
    public LoadMoreVideoAdapter(Vector<Track> videoList) {
        super(videoList, AppConstants.ListType.Normal);
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = MainActivity.getInstance().getLayoutInflater();
        if (position == _videoList.size() - 1 && _videoList.lastElement() == null) {
            // A trailing null entry marks the loading / load-more row
            if (mIsNetworkError == false) {
                return inflater.inflate(R.layout.row_row_loading_view, null);
            }else {
                return inflater.inflate(R.layout.row_row_load_more, null);
            }

        } else {
            return super.getView(position, convertView, parent);
        }
    }
}
