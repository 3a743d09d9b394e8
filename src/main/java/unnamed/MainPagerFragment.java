/*
 * Hosts the home screen's four tabs in a ViewPager with an icon tab indicator. createView picks
 * the tab set from the version's enableFullTab flag. When the flag is set the tabs are top music,
 * artists, playlists and history; otherwise they are local video, search, playlists and history.
 * The adapter, titles and icons all index parallel arrays kept in that same order. Public refresh
 * methods pass calls on to the child fragments and swallow errors, because the fields for the tab
 * set not in use stay null.
 */
package unnamed;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cytefen.freemusic.MainActivity;
import com.cytefen.freemusic.R;
import com.viewpagerindicator.IconPagerAdapter;
import com.viewpagerindicator.IconTabPageIndicator;

public final class MainPagerFragment extends TabFragment implements DataChangeListener {
    private ViewPager _pager;
    private TabPagerAdapter _adapter;
    private IconTabPageIndicator _indicator;
    private LocalVideoFragment _treeVideoView;
    private LocalVideoSearchFragment _searchView;
    private PlaylistsFragment _playlistsView;
    private HistoryFragment _historyView;
    private ArtistsFragment _artistListView;
    private MusicTabsFragment _topiTunesView;
    /**
     * Filled by createView; the adapter reads its items and count from this array, so the adapter
     * must not be used before createView runs.
     */
    private Fragment[] _tabViews;

    private final String TOP = "Top";
    private final String ARTISTS = "Artists";
    private final String SEARCH = "Search";
    private final String PLAYLISTS = "Playlists";
    private final String RECENT = "Recent";
    private final String VIDEO = "Video";

    /**
     * Entry order must match the _tabViews order and ICONS_FULL and ICONS_DEFAULT, since all of
     * them are indexed by the same page position.
     */
    private final String[] TABS_FULL = { TOP, ARTISTS, PLAYLISTS, RECENT };
    private final String[] TABS_DEFAULT = { VIDEO, SEARCH, PLAYLISTS, RECENT };

    class TabPagerAdapter extends FragmentPagerAdapter implements IconPagerAdapter {
        public TabPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return _tabViews[position];
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles wrap by modulo, so for example position 5 gives index 1. Icons are indexed
            // directly with no wrap.
            return AppManager.getVersion().enableFullTab ?  TABS_FULL[position% TABS_FULL.length] : TABS_DEFAULT[position% TABS_DEFAULT.length];
        }

        @Override
        public int getIconResId(int index) {
            // The ICONS arrays are declared further down, but as instance fields they are set at
            // construction, before any adapter call.
            return AppManager.getVersion().enableFullTab ?  ICONS_FULL[index] : ICONS_DEFAULT[index];
        }

        @Override
        public int getCount() {
            return _tabViews.length;
        }
    }

    public static MainPagerFragment newInstance() {
        return new MainPagerFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return createView();
    }

    private View createView() {
        View v = MainActivity.getInstance().getLayoutInflater().inflate(R.layout.main_view, null);

        _playlistsView = PlaylistsFragment.newInstance();
        _historyView = HistoryFragment.newInstance();

        if(AppManager.getVersion().enableFullTab) {
            _topiTunesView = MusicTabsFragment.newInstance();
            _artistListView = ArtistsFragment.newInstance();
            _tabViews = new Fragment[]{_topiTunesView, _artistListView, _playlistsView, _historyView};
        } else {
            _treeVideoView = LocalVideoFragment.newInstance();
            _searchView = LocalVideoSearchFragment.newInstance();
            _tabViews = new Fragment[] { _treeVideoView, _searchView, _playlistsView, _historyView };
        }

        // The child fragment manager makes this fragment, not the activity, the owner of the tab
        // fragments.
        _adapter = new TabPagerAdapter(getChildFragmentManager());
        ViewPager pager = (ViewPager)v.findViewById(R.id.pager);
        pager.setAdapter(_adapter);
        // A limit of 5 is more than the 4 pages, so every tab stays created once loaded, and the
        // refresh methods below can reach views that already exist.
        pager.setOffscreenPageLimit(5);

        _indicator = (IconTabPageIndicator)v.findViewById(R.id.indicator);
        // Orientation is set on the public field before setViewPager so the tabs are built
        // vertically.
        _indicator.mTabOrientation = IconTabPageIndicator.TabOrientation.Vertical;
        _indicator.setViewPager(pager);
        _indicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                updateHomeTitle();
                showAdvancedMsgOnPlaylists();
            }

            // onPageScrolled fires many times during a swipe, so the title update and the
            // playlists check run repeatedly. The saved preference stops the toast from repeating.
            @Override
            public void onPageScrolled(int position, float positionOffset,
                                       int positionOffsetPixels) {
                updateHomeTitle();
                showAdvancedMsgOnPlaylists();
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        // getTab and showAdvancedMsgOnPlaylists read _pager, so it must be set before any of their
        // calls.
        _pager = pager;
        return v;
    }

    /**
     * Returns 0 if the indicator has not been created yet, because the null access is caught, or
     * if it has not been laid out.
     */
    public int getTabHeight() {
        int h = 0;
        try {
            h = _indicator.getHeight();
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return h;
    }

    /**
     * Returns null when this fragment has no view yet or the lookup fails.
     */
    public ViewGroup getLayoutBannerAds() {
        ViewGroup layoutBannerAds = null;
        try {
            layoutBannerAds = (ViewGroup)getView().findViewById(R.id.layout_banner_ads);
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return layoutBannerAds;
    }

    /**
     * Gives the current page's fragment as the header source when it implements TabInfo, as
     * HistoryFragment does. It returns null otherwise or on error.
     */
    @Override
    public TabInfo getTab() {
        try {
            Fragment fragment = _adapter.getItem(_pager.getCurrentItem());
            if(fragment instanceof TabInfo) {
                return (TabInfo)fragment;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return null;
    }

    public void refreshPlaylists() {
        try {
            _playlistsView.mPlaylistView.rebindData();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public void refreshHistoryData() {
        try {
            _historyView.refreshData();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public void loadNewArtistData() {
        try {
            // Artists and top music exist only in full-tab mode, so these null checks skip them in
            // the default tab set.
            if(_artistListView != null)
                _artistListView.loadNewData();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public void loadNewMusicData() {
        try {
            if(_topiTunesView != null) {
                _topiTunesView.refreshData();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    private final int[] ICONS_FULL = new int[] {
            R.drawable.tab_popular,
            R.drawable.tab_artist,
            R.drawable.tab_playlist,
            R.drawable.tab_recent,
    };

    private final int[] ICONS_DEFAULT = new int[] {
            R.drawable.tab_music,
            R.drawable.tab_search,
            R.drawable.tab_playlist,
            R.drawable.tab_recent,
    };

    // shown once, the first time the playlists tab is reached
    private void showAdvancedMsgOnPlaylists() {
        // Needs three things: the version's becomeDL flag, the current page holding a
        // PlaylistsFragment, and the preference not yet set. The preference is saved right after
        // the toast, so later checks fail.
        if (AppManager.getVersion().becomeDL &&
                (_tabViews[_pager.getCurrentItem()] instanceof PlaylistsFragment) &&
                !AppUtils.getSharedPrefValue("msg_show_advanced_feature_on_playlist", false)) {
            AppUtils.showLongMessageToast(AppManager.getConfig().advancedFeatureMsg);
            AppUtils.saveSharedPref("msg_show_advanced_feature_on_playlist", true);
        }
    }

    @Override
    public void notifyDataSetChanged() {
        try {
            if(_historyView != null)
            {
                _historyView.notifyDataSetChanged();
            }

            if(_topiTunesView != null)
            {
                _topiTunesView.notifyDataSetChanged();
            }

        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
