/*
 * Flattens a vector of TrackFolder groups into one list in which each group row is followed by its
 * tracks, but only while that group is expanded. getCount, getItem and getGroupInfo walk the
 * groups in the same order to map a flat position to a group or a track. selectGroup flips a
 * group's expanded flag and triggers a redraw, which changes that mapping. Group rows use the
 * category row layout with an arrow; track rows are built by AppUtils.getVideoView with a shared
 * menu click listener and this adapter's ImageLoader.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cytefen.freemusic.MainActivity;
import com.cytefen.freemusic.R;

import java.util.Vector;

public final class CategoryExpandableAdapter extends BaseAdapter {
    public Vector<TrackFolder> _trackCategories;

    /**
     * Built from the main activity's application context and passed to every track row for its
     * image loading.
     */
    ImageLoader _localImageLoader;

    public CategoryExpandableAdapter(Vector<TrackFolder> trackCategories) {
        this._trackCategories = trackCategories;
        this._localImageLoader = new ImageLoader(MainActivity.getInstance().getApplicationContext());
    }

    public final void setDataSource(Vector<TrackFolder> trackCategories) {
        this._trackCategories = trackCategories;
        this.notifyDataSetChanged();
    }

    @Override
    public final View getView(int position, View view, ViewGroup viewGroup) {
        Object item = getItem(position);
        // getItem runs first and gives null when position is past the end. The bounds check keeps
        // that null from being cast below.
        if (position < this.getCount()) {
            if (item instanceof TrackFolder) {
                TrackFolder category = (TrackFolder) item;

                LayoutInflater inflater = MainActivity.getInstance().getLayoutInflater();
                if (view == null) {
                    view = inflater.inflate(R.layout.row_row_category_video, null);
                    view.setId(R.layout.row_row_category_video);
                } else if (view.getId() != R.layout.row_row_category_video) {
                    view = inflater.inflate(R.layout.row_row_category_video, null);
                    view.setId(R.layout.row_row_category_video);
                }

                // set title
                TextView textViewVideoTitle = (TextView) view.findViewById(R.id.text_view_title);
                // The title is the folder's index, a dot and its name; for example, index 2 and
                // name Rock give "2. Rock".
                textViewVideoTitle.setText(category.index + ". " + category.name);

                // imgMore
                ImageView imgMore = (ImageView)view.findViewById(R.id.img_more);
                // The arrow points up while the group is expanded and down while it is collapsed.
                imgMore.setImageResource(category.isExpanded ? R.drawable.ic_arrow_up : R.drawable.ic_arrow_down);
            } else {
                // is a track
                Track video = (Track) item;
                view = AppUtils.getVideoView(view, video, onClickListener, AppConstants.ListType.Normal, this._localImageLoader);
            }

            return view;
        }

        return null;
    }

    /**
     * Toggling changes how many rows follow this group, so notifyDataSetChanged is needed for the
     * list to query getCount and the positions again.
     */
    public final void selectGroup(TrackFolder category) {
        try {
            category.isExpanded = !category.isExpanded;
            this.notifyDataSetChanged();
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public final int getCount() {

        // Example: with three groups where only the first is expanded and holds four tracks, the
        // count is 3 + 4 = 7 rows.
        int result = 0;

        // Region: Calc child
        for (TrackFolder category : this._trackCategories) {
            if (category.isExpanded) {
                result += category.tracks.size();
            }
        }

        // Total: Group and Child
        return this._trackCategories.size() + result;
    }

    @Override
    public final Object getItem(int position) {
        // index counts flat rows: a group takes one slot, then each of its tracks takes the next
        // slot if the group is expanded. With group A expanded holding two tracks and group B
        // collapsed, positions 0 to 3 map to A, A's first track, A's second track and B. Any
        // higher position falls through to null.
        int index = 0;
        for (TrackFolder category : this._trackCategories) {
            if (position == index) {
                return category;
            }
            index++;

            if (category.isExpanded) {
                for (int j = 0; j < category.tracks.size(); j++) {
                    if (position == index) {
                        return category.tracks.get(j);
                    }
                    index++;
                }
            }
        }

        return null;
    }

    @Override
    public final long getItemId(int position) {
        return position;
    }

    /**
     * Returns the group that owns a track row, using the same flat layout as getItem. In the
     * example above, positions 1 and 2 give A. A group row such as 0 or 3, or any position past
     * the end, gives null, because a match is tested only on track slots.
     */
    public final TrackFolder getGroupInfo(int position) {
        int index = 0;
        for (TrackFolder category : this._trackCategories) {
            if (category.isExpanded) {
                for (int j = 0; j < category.tracks.size(); j++) {
                    if (position == index + 1) {
                        return category;
                    }
                    index++;
                }
            }
            index++;
        }

        return null;
    }

    /**
     * Every track row shares this listener. A click opens the video menu for the clicked view with
     * the Normal list type, and any failure is only printed.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        @SuppressLint("NewApi")
        public final void onClick(View v) {
            try {
                // show menu
                AppManager.showVideoMenu(v, AppConstants.ListType.Normal, null, false);
            } catch (Throwable ex) {
                ex.printStackTrace();
            }
        }
    };
}
