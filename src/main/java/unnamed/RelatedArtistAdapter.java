/*
 * Shows related ArtistInfo entries as rows with an upper-cased name and a photo. The ArrayAdapter
 * parent is built without a list, so getCount and getItem read _artistList, the vector set by the
 * constructor or by setDataSource.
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

public final class RelatedArtistAdapter extends ArrayAdapter<ArtistInfo> {
    Vector<ArtistInfo> _artistList;
    private LayoutInflater mInflater;

    public RelatedArtistAdapter(Context context, Vector<ArtistInfo> artistList) {
        super(context, R.layout.row_row_artist_related);
        this.mInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this._artistList = artistList;
    }

    public final void setDataSource(Vector<ArtistInfo> artistList) {
        this._artistList = artistList;
        this.notifyDataSetChanged();
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A ViewHolder kept in the view tag holds the title and image views, so recycled rows skip
        // findViewById.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.row_row_artist_related, parent, false);
            holder = new ViewHolder();
            holder.textView = (TextView)convertView.findViewById(R.id.text_view_title);
            holder.imageView = (ImageView)convertView.findViewById(R.id.image_view_thumb);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.textView.setText(getItem(position).name.toUpperCase());

        // thumbnail
        holder.imageView.setImageResource(R.drawable.user);
        if (!AppUtils.isNullOrEmpty(getItem(position).imageUrl)) {
            UrlImageLoader.getInstance().displayImage(getItem(position).imageUrl, holder.imageView);
        }

        return convertView;
    }

    @Override
    public final int getCount() {
        return this._artistList.size();
    }

    @Override
    public final ArtistInfo getItem(int position) {
        return this._artistList.elementAt(position);
    }

    /**
     * Holds the views found once for each inflated row. With a private constructor, holders are
     * created only by code in this file.
     */
    static final class ViewHolder {
        public TextView textView;
        public ImageView imageView;

        private ViewHolder() {}
    }
}
