package unnamed;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

/**
 * Pager over fixed fragment and title arrays. _tabViews needs at least as many entries as
 * _tabTitles.
 */
public final class FragmentArrayPagerAdapter extends FragmentPagerAdapter {
    Fragment[] _tabViews;
    String[] _tabTitles;

    public FragmentArrayPagerAdapter(FragmentManager fragmentManager, Fragment[] tabViews, String[] tabTitles) {
        super(fragmentManager);
        this._tabViews = tabViews;
        this._tabTitles = tabTitles;
    }

    @Override
    public final Fragment getItem(int position) {
        return this._tabViews[position];
    }

    @Override
    public final CharSequence getPageTitle(int position) {
        // The index wraps around the titles array. With the count taken from the titles length,
        // position is already in range.
        return this._tabTitles[position % this._tabTitles.length].toUpperCase();
    }

    @Override
    public final int getCount() {
        return this._tabTitles.length;

    }

}
