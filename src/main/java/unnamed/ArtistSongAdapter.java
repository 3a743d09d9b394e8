/*
 * Shows a vector of Track items as rows with an upper-cased title and a thumbnail, using the
 * songs-of-artist row layout. The ArrayAdapter parent is given no list. getCount and getItem are
 * overridden to read _songList, so the list sees the vector passed to the constructor or to
 * setDataSource.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cytefen.freemusic.R;

import java.util.Vector;

public final class ArtistSongAdapter extends ArrayAdapter<Track> {
    Vector<Track> _songList;
    private LayoutInflater mInflater;

    public ArtistSongAdapter(Context context, Vector<Track> songList) {
        super(context, R.layout.row_row_songs_of_artist);
        this.mInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this._songList = songList;
    }

    public final void setDataSource(Vector<Track> songList) {
        this._songList = songList;
        this.notifyDataSetChanged();
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A new row stores its title and thumbnail views in a ViewHolder set as the view tag. A
        // recycled row reads the holder back instead of searching its view tree again.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.row_row_songs_of_artist, parent, false);
            holder = new ViewHolder();
            holder.textView = (TextView)convertView.findViewById(R.id.text_view_title);
            holder.imageView = (ImageView)convertView.findViewById(R.id.image_view_thumb);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.textView.setText(getItem(position).iTunesTitle.toUpperCase());

        // thumbnail
        holder.imageView.setImageResource(R.drawable.thumb1);
        if (!AppUtils.isNullOrEmpty(getItem(position).thumbnailUrl)) {
            UrlImageLoader.getInstance().displayImage(getItem(position).thumbnailUrl, holder.imageView);
        }

        return convertView;
    }

    @Override
    public final int getCount() {
        return this._songList.size();
    }

    @Override
    public final Track getItem(int position) {
        return this._songList.elementAt(position);
    }

    static final class ViewHolder {
        public TextView textView;
        public ImageView imageView;

        private ViewHolder() {}
    }
}
