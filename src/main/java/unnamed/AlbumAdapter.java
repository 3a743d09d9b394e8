/*
 * Binds a vector of AlbumInfo to list rows inflated from the album row layout, showing each
 * album's name, artist name and a square thumbnail. setDataSource swaps the vector and asks the
 * list to redraw. getCount, getItem and getItemId read that same vector, so a position means the
 * same album in all of them.
 */
package unnamed;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cytefen.freemusic.R;

import java.util.Vector;

public final class AlbumAdapter extends BaseAdapter {
    private Activity _context;
    public Vector<AlbumInfo> _albums;

    public AlbumAdapter(Activity context, Vector<AlbumInfo> albums) {
        this._context = context;
        this._albums = albums;
    }

    public final void setDataSource(Vector<AlbumInfo> albums) {
        this._albums = albums;
        this.notifyDataSetChanged();
    }

    @Override
    public final View getView(int position, View view, ViewGroup viewGroup) {
        LayoutInflater inflater = this._context.getLayoutInflater();
        final AlbumInfo album = this._albums.elementAt(position);
        // The layout resource is stored as the view id of each inflated row. A recycled view that
        // came from another layout fails this id check, so a fresh row is inflated instead of
        // reusing children that don't match.
        if (view == null) {
            view = inflater.inflate(R.layout.row_row_album, null);
            view.setId(R.layout.row_row_album);
        } else if (view.getId() != R.layout.row_row_album) {
            view = inflater.inflate(R.layout.row_row_album, null);
            view.setId(R.layout.row_row_album);
        }

        // set title
        TextView txtTitle = (TextView) view.findViewById(R.id.text_view_title);
        txtTitle.setText(album.name);

        // thumbnail
        ImageView image = (ImageView) view.findViewById(R.id.image_view_thumb);
        // The thumbnail is forced square: each side is the album width from AppUtils less 12
        // points converted to pixels.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(AppUtils.getAlbumWidth() - AppUtils.pointToPixels(12.0F),
                AppUtils.getAlbumWidth() - AppUtils.pointToPixels(12.0F));
        image.setLayoutParams(layoutParams);

        // The placeholder goes in first so a recycled row never keeps the previous album's image.
        // A remote load starts only when the thumbnail URL is non-empty; otherwise the placeholder
        // stays.
        image.setImageResource(R.drawable.thumb1);
        if (!AppUtils.isNullOrEmpty(album.thumbUrl)) {
            UrlImageLoader.getInstance().displayImage(album.thumbUrl, image);
        }

        // set artist
        TextView txtArtist = (TextView) view.findViewById(R.id.text_view_artist);
        txtArtist.setText(album.artistName);

        return view;
    }

    @Override
    public final int getCount() {
        return this._albums.size();
    }

    @Override
    public final Object getItem(int position) {
        return this._albums.elementAt(position);
    }

    @Override
    public final long getItemId(int position) {
        return position;
    }

    @Override
    protected final void finalize() throws Throwable {
        super.finalize();
    }
}
