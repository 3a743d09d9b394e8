/*
 * Shows a selectable list of Nation entries, each with a name, a flag image and a check mark when
 * selected. The flag is fetched from a fixed remote host using the nation's code. Positions past
 * the end of the vector return null instead of a row.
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

public final class NationAdapter extends BaseAdapter {
    public Vector<Nation> _items;

    public NationAdapter(Vector<Nation> items) {
        _items = items;
    }

    public final void setDataSource(Vector<Nation> items) {
        _items = items;
        this.notifyDataSetChanged();
    }

    @Override
    public final View getView(int position, View view, ViewGroup viewGroup) {
        if (position < this._items.size()) {
            Nation nation = _items.elementAt(position);
            LayoutInflater inflater = MainActivity.getInstance().getLayoutInflater();
            // A recycled view is reused without checking which layout it came from.
            if (view == null) {
                view = inflater.inflate(R.layout.row_row_nation, null);
            }

            // set title
            TextView textViewNationName = (TextView) view.findViewById(R.id.text_view_title);
            textViewNationName.setText(nation.nationName);

            ImageView flagIcon = (ImageView)view.findViewById(R.id.image_view_thumb);
            // The code is lower-cased before the path is built, so a code of US becomes
            // flags/us.png, which is then appended to the base URL.
            String flagPath = String.format("flags/%s.png", nation.nationCode.toLowerCase());
            // The placeholder is set before every load, so a recycled row shows it until the
            // remote flag arrives.
            flagIcon.setImageResource(R.drawable.thumb1);
            UrlImageLoader.getInstance().displayImage(AppUtils.combinePaths("http://app-host.example/android_apps/free_music_for_youtube/", flagPath), flagIcon);

            ImageView selectedStatusImage = (ImageView) view.findViewById(R.id.image_view_check);
            // The check mark follows isSelected. GONE also removes the mark's space from the row.
            selectedStatusImage.setVisibility(nation.isSelected ? View.VISIBLE: View.GONE);

            return view;
        }

        return null;
    }

    @Override
    public final int getCount() {
        return this._items.size();
    }

    @Override
    public final Object getItem(int position) {
        return this._items.elementAt(position);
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
