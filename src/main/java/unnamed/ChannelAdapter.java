/*
 * Lists ChannelInfo entries as rows with a title, a thumbnail, a video count and a subscriber
 * count, inflated from the channel row layout. The class is not final: ChannelLoadMoreAdapter
 * extends it and reads _channelList directly, so both getView versions index the same vector.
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

public class ChannelAdapter extends BaseAdapter {
    public Vector<ChannelInfo> _channelList;

    public ChannelAdapter(Vector<ChannelInfo> channelList) {
        this._channelList = channelList;
    }

    public void setDataSource(Vector<ChannelInfo> channelList) {
        this._channelList = channelList;
        this.notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        // A position at or past the end of the vector yields null rather than a row.
        if (position < this._channelList.size()) {
            ChannelInfo channel = _channelList.elementAt(position);
            LayoutInflater inflater = MainActivity.getInstance().getLayoutInflater();
            // The layout resource doubles as the view id, so a recycled row from another layout is
            // replaced by a fresh inflation.
            if (view == null) {
                view = inflater.inflate(R.layout.row_row_channel, null);
                view.setId(R.layout.row_row_channel);
            } else if (view.getId() != R.layout.row_row_channel) {
                view = inflater.inflate(R.layout.row_row_channel, null);
                view.setId(R.layout.row_row_channel);
            }

            // set title
            TextView txtTitle = (TextView) view.findViewById(R.id.text_view_title);
            txtTitle.setText(channel.title);

            // thumbnail
            ImageView imageThumb = (ImageView) view.findViewById(R.id.image_view_thumb);

            // check for existing of the thumbnail
            if (imageThumb.getTag() == null || !imageThumb.getTag().toString().equalsIgnoreCase(channel.thumbUrl)) {
                imageThumb.setTag(channel.thumbUrl);
                imageThumb.setImageResource(R.drawable.thumb);
                UrlImageLoader.getInstance().displayImage(channel.thumbUrl, imageThumb);
            }

            // Display num of videos
            TextView txtNumVideos = (TextView) view.findViewById(R.id.text_view_video_count);
            txtNumVideos.setText(channel.getDisplayNumOfVideos());
            // The video count is hidden unless the channel reports more than zero videos. The
            // subscriber text is set on every row.
            txtNumVideos.setVisibility(channel.numVideos > 0 ? View.VISIBLE : View.GONE);

            TextView txtNumSubs = (TextView) view.findViewById(R.id.text_view_num_subscribers);
            txtNumSubs.setText(channel.getDisplayNumOfSubscribers());

            return view;
        }else{
            return null;
        }
    }

    @Override
    public int getCount() {
        return _channelList.size();
    }

    @Override
    public Object getItem(int position) {
        return _channelList.elementAt(position);
    }
    @Override
    public long getItemId(int position) {
        return position;
    }
    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }
}
