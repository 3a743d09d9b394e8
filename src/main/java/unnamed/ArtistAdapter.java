/*
 * Binds a Vector of ArtistInfo to list rows, each showing the artist name and a square thumbnail
 * that UrlImageLoader fetches asynchronously. The layout resource id is reused as a view id to
 * mark rows this adapter inflated, so only those are recycled. setDataSource swaps the whole
 * Vector and triggers a redraw, and the position serves as the item id.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cytefen.freemusic.MainActivity;

import java.util.Vector;

public final class ArtistAdapter extends BaseAdapter {

	public Vector<ArtistInfo> mArtists;

	public ArtistAdapter(Context context, Vector<ArtistInfo> artists) {
		this.mArtists = artists;
	}

	public final void setDataSource(Vector<ArtistInfo> artists) {
		this.mArtists = artists;	
		notifyDataSetChanged();
	}

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = MainActivity.getInstance().getLayoutInflater();
		ArtistInfo artist = mArtists.elementAt(position);		
			
		if (convertView == null) {
			convertView = inflater.inflate(com.cytefen.freemusic.R.layout.row_row_artist,
					null);			
			convertView.setId(com.cytefen.freemusic.R.layout.row_row_artist);
		}else
		{
			// A recycled view whose id is not the row layout id came from another layout and may
			// lack the expected children, so a fresh row is inflated instead.
			if(convertView.getId() != com.cytefen.freemusic.R.layout.row_row_artist)
			{
				convertView = inflater.inflate(com.cytefen.freemusic.R.layout.row_row_artist,
						null);			
				convertView.setId(com.cytefen.freemusic.R.layout.row_row_artist);
			}
		}


		TextView txtTitle = (TextView) convertView
				.findViewById(com.cytefen.freemusic.R.id.text_view_title);				

		txtTitle.setText(artist.name);

		ImageView imgThumb = (ImageView) convertView
				.findViewById(com.cytefen.freemusic.R.id.image_view_thumb);							
		
		// Each side of the square equals the artist width minus 12 points, with the points
		// converted to pixels by AppUtils.
		imgThumb.setLayoutParams(new LinearLayout.LayoutParams(AppUtils.getArtistWidth() - AppUtils.pointToPixels(12), AppUtils.getArtistWidth() - AppUtils.pointToPixels(12)));

		// The tag holds the URL last requested for this view. If it matches, ignoring case, the
		// image is left alone. Otherwise the placeholder is shown first and the new download
		// starts.
		if (imgThumb.getTag() == null
				|| !imgThumb.getTag().toString().equalsIgnoreCase(artist.imageUrlLarge)) {
			imgThumb.setTag(artist.imageUrlLarge);			
			imgThumb.setImageResource(com.cytefen.freemusic.R.drawable.user);
			UrlImageLoader.getInstance().displayImage(artist.imageUrlLarge, imgThumb);								
		}

		return convertView;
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
		return position;
	}

	protected final void finalize() throws Throwable {		
		
		super.finalize();
	}

}
