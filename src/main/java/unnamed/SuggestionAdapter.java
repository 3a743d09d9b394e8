/*
 * Shows search suggestions from a cursor, one row per entry, with the text read from column index
 * 1. Each row's select button carries that same text as its tag and passes it to the query
 * listener when clicked. setDataSource swaps in a new cursor through changeCursor, which closes
 * the old one.
 */
package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.Filterable;
import android.widget.TextView;

import com.cytefen.freemusic.MainActivity;
import com.cytefen.freemusic.R;

public final class SuggestionAdapter extends CursorAdapter implements Filterable {
	QueryListener _queryListener;
	private Cursor _cursor;
	private static final int COLUMN_DISPLAY_NAME = 1;

	/**
	 * The adapter's context is the MainActivity instance, not the context argument.
	 */
	public SuggestionAdapter(Context context, Cursor c, QueryListener queryListener) {
		super(MainActivity.getInstance(), c);
		_queryListener = queryListener;
		_cursor = c;
	}

	public void setDataSource(Cursor c) {
		this.changeCursor(c);
	}

	@Override
	public View newView(Context context, final Cursor c, final ViewGroup parent) {
		LayoutInflater inflater = LayoutInflater.from(context);
		return inflater.inflate(R.layout.row_row_suggestion, parent, false);
	}

	@Override
	public void bindView(View view, final Context context, final Cursor cursor) {
		TextView suggestion = (TextView) view.findViewById(R.id.row_suggestion);
		suggestion.setText(cursor.getString(COLUMN_DISPLAY_NAME));

		TextView btnSelect = (TextView) view.findViewById(R.id.btn_select);
		// The tag holds this row's text on the button, since a recycled view is bound again for
		// other rows.
		btnSelect.setTag(cursor.getString(COLUMN_DISPLAY_NAME));
		btnSelect.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try{
					String suggest = v.getTag().toString();
					_queryListener.selectQuery(suggest);
				}catch (Throwable ex) {
					ex.printStackTrace();
				}
			}
		});
	}
}
