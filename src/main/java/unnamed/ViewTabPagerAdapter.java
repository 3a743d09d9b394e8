package unnamed;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.View;

/**
 * Each page wraps one of the given Views in a WrappedViewFragment. _tabViews must be at least as
 * long as _tabTitles, because the count comes from the titles.
 */
public final class ViewTabPagerAdapter extends FragmentPagerAdapter {
    View[] _tabViews;
    String[] _tabTitles;

    public ViewTabPagerAdapter(FragmentManager fragmentManager, View[] tabViews, String[] tabTitles) {
        super(fragmentManager);
        this._tabViews = tabViews;
        this._tabTitles = tabTitles;
    }

    public final void setDataSource(View[] tabViews, String[] tabTitles) {
        this._tabViews = tabViews;
        this._tabTitles = tabTitles;
        this.notifyDataSetChanged();
    }

    @Override
    public final Fragment getItem(int position) {
        return WrappedViewFragment.newInstance(this._tabViews[position], position);
    }

    @Override
    public final CharSequence getPageTitle(int position) {
        // The index wraps around the titles array. Since getCount is the titles length, position is
        // already in range.
        return this._tabTitles[position % this._tabTitles.length].toUpperCase();
    }

    @Override
    public final int getCount() {
        return this._tabTitles.length;
    }

    /**
     * Reattaches the view now at the fragment's stored position and keeps the fragment there. This
     * lets setDataSource swap contents without building new fragments. A page past the new views
     * is dropped.
     */
    @Override
    public final int getItemPosition(Object object) {
        WrappedViewFragment fragment = (WrappedViewFragment) object;
        if (fragment.mPosition >= this._tabViews.length)
            return POSITION_NONE;
        fragment.setView(this._tabViews[fragment.mPosition]);
        return fragment.mPosition;
    }
}
