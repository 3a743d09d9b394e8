/*
 * Adds a footer to the channel list. When the last entry of the vector is null, that position
 * shows a loading row, or a load-more row once mIsNetworkError is set. Every other position falls
 * back to the channel rows built by ChannelAdapter.
 */
package unnamed;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cytefen.freemusic.MainActivity;
import com.cytefen.freemusic.R;

import java.util.Vector;

public final class ChannelLoadMoreAdapter extends ChannelAdapter {
    public boolean mIsNetworkError;

    public ChannelLoadMoreAdapter(Vector<ChannelInfo> sourceChannel) {
        super(sourceChannel);
    }

    @Override
    public final View getView(int position, View view, ViewGroup viewGroup) {
        LayoutInflater inflater = MainActivity.getInstance().getLayoutInflater();
        if (position == _channelList.size() - 1 && _channelList.lastElement() == null) {
            if (mIsNetworkError == false) {
                // Footer rows are inflated fresh on every call and ignore the convert view.
                return inflater.inflate(R.layout.row_row_loading_view, null);
            } else {
                return inflater.inflate(R.layout.row_row_load_more, null);
            }
        } else {
            return super.getView(position, view, viewGroup);
        }
    }
}
