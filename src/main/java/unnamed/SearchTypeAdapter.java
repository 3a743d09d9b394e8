/*
 * ArrayAdapter over a fixed array of type names, using the platform's stock spinner layouts for
 * the closed box and the open drop-down.
 */
package unnamed;

import android.content.Context;
import android.widget.ArrayAdapter;

/**
 * Rows of the search screen's spinner of search types ("iTunes", "Youtube").
 */
public final class SearchTypeAdapter extends ArrayAdapter<String> {
	public SearchTypeAdapter(Context context, String[] types) {
		super(context, android.R.layout.simple_spinner_item, types);
		setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	}
}
