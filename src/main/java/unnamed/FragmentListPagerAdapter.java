/*
 * Pages fragments in the order they were passed to addFragment, and gives each page the title
 * added with its fragment.
 */
package unnamed;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

public final class FragmentListPagerAdapter extends FragmentPagerAdapter {
    private final List<Fragment> fragmentList = new ArrayList<>();
    private final List<String> fragmentTitleList = new ArrayList<>();

    public FragmentListPagerAdapter(FragmentManager manager) {
        super(manager);
    }

    /**
     * Both lists grow together, so index i in one always pairs with index i in the other, and
     * getItem, getCount and getPageTitle agree. This method does not call notifyDataSetChanged.
     */
    public final void addFragment(Fragment fragment, String title) {
        fragmentList.add(fragment);
        fragmentTitleList.add(title);
    }

    @Override
    public final Fragment getItem(int position) {
        return fragmentList.get(position);
    }

    @Override
    public final int getCount() {
        return fragmentList.size();
    }

    @Override
    public final CharSequence getPageTitle(int position) {
        return fragmentTitleList.get(position);
    }
}
