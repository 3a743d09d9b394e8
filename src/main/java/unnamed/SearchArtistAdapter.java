/*
 * List adapter that shows each artist of mArtists as a row with name and genre, and maps positions
 * straight to vector elements.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.cytefen.freemusic.MainActivity;
import com.cytefen.freemusic.R;

import java.util.Vector;

/**
 * Artist list adapter. Rows are inflated with MainActivity's inflater.
 */
public final class SearchArtistAdapter extends BaseAdapter {
    /**
     * Holds the caller's vector itself, not a copy, so changes to it appear after
     * notifyDataSetChanged.
     */
    public Vector<ArtistInfo> mArtists;

    /**
     * The context argument is not stored.
     */
    public SearchArtistAdapter(Context context, Vector<ArtistInfo> artists) {
        this.mArtists = artists;
    }

    public final void setDataSource(Vector<ArtistInfo> artists) {
        this.mArtists = artists;
        this.notifyDataSetChanged();
    }

    @Override
    public final View getView(int position, View view, ViewGroup viewGroup) {
        LayoutInflater inflater = MainActivity.getInstance().getLayoutInflater();
        // A position outside mArtists makes elementAt throw; getCount keeps the list view within
        // bounds while the vector is not changed behind the adapter's back.
        ArtistInfo artist = mArtists.elementAt(position);
        // The layout id is stored as the view id to mark rows inflated here. A recycled view
        // without it is inflated again instead of reused.
        if (view == null) {
            view = inflater.inflate(R.layout.row_row_artist_itunes, null);
            view.setId(R.layout.row_row_artist_itunes);
        } else if (view.getId() != R.layout.row_row_artist_itunes) {
            view = inflater.inflate(R.layout.row_row_artist_itunes, null);
            view.setId(R.layout.row_row_artist_itunes);
        }

        // set title
        TextView txtTitle = (TextView) view.findViewById(R.id.text_view_title);
        // A null name or genre shows as empty text, since TextView.setText treats null as an empty
        // string.
        txtTitle.setText(artist.name);

        TextView txtGenre = (TextView) view.findViewById(R.id.text_view_genre);
        txtGenre.setText(artist.genreName);

        return view;
    }

    @Override
    public final int getCount() {
        return mArtists.size();
    }

    @Override
    public final Object getItem(int position) {
        return mArtists.elementAt(position);
    }

    @Override
    public final long getItemId(int position) {
        // Ids are positions, so an artist's id changes whenever the list above it changes.
        return position;
    }

    @Override
    protected final void finalize() throws Throwable {
        // Only forwards to Object.finalize and adds no cleanup.
        super.finalize();
    }
}
