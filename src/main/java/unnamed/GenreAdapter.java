/*
 * Binds a Vector of MediaEntry to category rows, showing each entry's name and an optional
 * thumbnail loaded by UrlImageLoader. Any non-null convertView is reused, so getView resets every
 * visual property it touches on each call. setDataSource replaces the list and redraws.
 */
package unnamed;

import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cytefen.freemusic.MainActivity;

import java.util.Vector;

public final class GenreAdapter extends BaseAdapter {

	public Vector<MediaEntry> _genreList = new Vector<MediaEntry>();	

	public GenreAdapter(Vector<MediaEntry> genreList) {
		this._genreList = genreList;
	}

	public final void setDataSource(Vector<MediaEntry> genreList) {
		this._genreList = genreList;			
		notifyDataSetChanged();
	}

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {

		LayoutInflater inflater = MainActivity.getInstance().getLayoutInflater();

		if (convertView == null)
			convertView = inflater.inflate(
					com.cytefen.freemusic.R.layout.row_row_music_category, null);

		
	
		TextView txtTitle = (TextView) convertView
				.findViewById(com.cytefen.freemusic.R.id.text_view_title);
		ImageView imgNext = (ImageView) convertView
				.findViewById(com.cytefen.freemusic.R.id.image_view_next);
		ImageView imgThumb = (ImageView) convertView
				.findViewById(com.cytefen.freemusic.R.id.image_view_thumb);

		MediaEntry music = this._genreList.elementAt(position);

		txtTitle.setText(music.name);
		
		// The placeholder is set first so a recycled row never keeps the previous entry's image;
		// it stays when thumbUrl is null or empty.
		imgThumb.setImageResource(com.cytefen.freemusic.R.drawable.thumb1);
		
		if (!AppUtils.isNullOrEmpty(music.thumbUrl))
            UrlImageLoader.getInstance().displayImage(music.thumbUrl, imgThumb);	       
		
		// The arrow is hidden and the title set to normal weight on every bind, so these rows
		// never show the arrow or a bold title.
		imgNext.setVisibility(View.GONE);
		txtTitle.setTypeface(null, Typeface.NORMAL);

		return convertView;
	}

	@Override
	public final int getCount() {
		return this._genreList.size();
	}

	@Override
	public final Object getItem(int position) {
		return this._genreList.elementAt(position);
	}

	@Override
	public final long getItemId(int position) {
		return position;
	}

	protected final void finalize() throws Throwable {					
		super.finalize();
	}

}
