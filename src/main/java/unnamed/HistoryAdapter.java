/*
 * Puts a clear-history row on top of the song list that SongAdapter builds with the History list
 * type. Each later position shows the record one place earlier.
 */
package unnamed;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cytefen.freemusic.MainActivity;
import com.cytefen.freemusic.R;

import java.util.Vector;

public final class HistoryAdapter extends SongAdapter {
    private static final String TAG = "AdapterHistory";

    public HistoryAdapter(Vector<Track> videoList, SongActionListener onActionClickListener) {
        super(videoList, AppConstants.ListType.History, onActionClickListener);
    }

    @Override
    public final int getCount() {
        // Records plus one "clear history" row when the list is not empty
        return this._videoList.size() + (this.hasRecords() ? 1 : 0);
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        // This logs once for every row that is bound.
        Log.i(TAG, "AdapterHistory Adapter History");
        LayoutInflater inflater = MainActivity.getInstance().getLayoutInflater();
        // With three records getCount is 4: position 0 is the clear-history row and position 2
        // renders record 1. An empty list has no rows, so the clear row never shows on its own.
        if (position == 0) {
            return inflater.inflate(R.layout.row_row_clear_history, null);
        } else {
            return super.getView(position - 1, convertView, parent);
        }
    }

    @Override
    public final long getItemId(int position) {
        return position;
    }

    private boolean hasRecords() {
        return this._videoList.size() > 0;
    }
}
