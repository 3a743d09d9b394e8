/*
 * Hosts three pages, top songs, top albums and genres, in a ViewPager with a tab indicator. The
 * song and album pages are seeded with the first genre of the current music nation. The header
 * shows the nation code; clicking it opens a nation dialog, and on Ok the choice is saved as a
 * setting, made current, and refreshData tells each page to reload for it. notifyDataSetChanged is
 * passed on to the songs page only.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.dynamic.SettingsStore;
import com.cytefen.freemusic.MainActivity;
import com.cytefen.freemusic.R;
import com.cytefen.freemusic.main.NationListView;
import com.viewpagerindicator.TabPageIndicator;

import java.util.Vector;

public final class MusicTabsFragment extends Fragment implements TabInfo {

    GenreTopSongsFragment _topSongsTabView;

    GenreListFragment _genreListView;

    AlbumListFragment _topAlbumsTabView;

    ViewPager _pager;

    public MusicTabsFragment() {
    }

    public static MusicTabsFragment newInstance() {
        return new MusicTabsFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return initView();
    }

    private final String SONG = "Songs";

    private final String ALBUM = "Albums";

    private final String GENRES = "Genres";

    /**
     * Tab titles, matched by position to the fragment array in initView, so both orders must
     * agree.
     */
    private final String[] TABS = new String[] { SONG, ALBUM, GENRES };

    /**
     * Init view
     */
    private View initView() {
        ViewGroup pagerContainer = (ViewGroup) MainActivity.getInstance().getLayoutInflater().inflate(R.layout.tabs_view, null);
        // Uses the first genre in the nation's list; an empty list makes elementAt(0) throw.
        MediaEntry genreInfo = com.google.android.gms.analytics.GenreListStore.getGenreInfos(AppManager.getMusicNation().nationCode).getValue().elementAt(0);
        // Song list fragment
        _topSongsTabView = GenreTopSongsFragment.newInstance(genreInfo);

        // Genre list fragment
        _genreListView = GenreListFragment.newInstance();

        // Album list fragment
        _topAlbumsTabView = AlbumListFragment.newInstance(genreInfo);

        // Order songs, albums, genres matches TABS.
        Fragment[] fragments = { _topSongsTabView, _topAlbumsTabView, _genreListView };

        // The pages live inside this fragment, so they are managed by its child fragment manager.
        FragmentArrayPagerAdapter adapter = new FragmentArrayPagerAdapter(getChildFragmentManager(), fragments, TABS);

        ViewPager pager = (ViewPager) pagerContainer.findViewById(R.id.pager);
        pager.setAdapter(adapter);
        // A limit of 4 with only three pages keeps every page alive once created, so refreshData
        // and notifyDataSetChanged reach live fragments.
        pager.setOffscreenPageLimit(4);

        TabPageIndicator indicator = (TabPageIndicator) pagerContainer.findViewById(R.id.indicator);
        indicator.setViewPager(pager);

        _pager = pager;

        return pagerContainer;
    }

    /**
     * Refresh tabs for the current nation
     */
    public void refreshData() {
        // The null checks make a call before initView do nothing.
        try {
            if (_genreListView != null) {
                _genreListView.updateNewGenreList(true);
            }

            if (_topSongsTabView != null) {
                _topSongsTabView.changeNation();
            }

            if (_topAlbumsTabView != null) {
                _topAlbumsTabView.changeNation();
            }
        }
        catch (Throwable ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Refresh top songs list
     */
    public void notifyDataSetChanged() {
        try {
            if (_topSongsTabView != null) {
                _topSongsTabView.notifyDataSetChanged();
            }
        }
        catch (Throwable ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Select music nation
     */
    private void selectNation() {
        Vector countryInfos = com.google.android.gms.analytics.CountryList.getCountryList();

        final NationListView listView = new NationListView(MainActivity.getInstance(), AppManager.getMusicNation());

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(MainActivity.getInstance());

        // Setting Alert Dialog
        alertDialog.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                try {
                    // When the country list is null, Ok only dismisses the dialog.
                    if (countryInfos != null) {
                        SettingItem settingItem = new SettingItem();
                        settingItem.key = "nation_setting";
                        settingItem.name = listView.getSelectedCountry().nationName;
                        settingItem.value = listView.getSelectedCountry().nationCode;
                        // Saved under "nation_setting", with the nation name as the label and the
                        // nation code as the value.
                        SettingsStore.saveSettingInfo(settingItem);
                        // The new nation is made current before the pages are refreshed and the
                        // home title is updated.
                        AppManager.setMusicNation(listView.getSelectedCountry());

                        refreshData();
                        MainActivity.getInstance().updateHomeTitle();
                    }
                }
                catch (Throwable ex) {
                    ex.printStackTrace();
                }
            }
        });

        alertDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        alertDialog.setTitle(MainActivity.getInstance().getString(R.string.select_nation));
        alertDialog.setView(listView);
        alertDialog.create().show();
    }

    @Override
    public View.OnClickListener getOnClickListener() {
        // A new listener is returned on each call; clicking the header opens the nation dialog.
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectNation();
            }
        };
    }

    @Override
    public String getLeftTitle() {
        // The nation code in lower case, for example "US" becomes "us".
        return AppManager.getMusicNation().nationCode.toLowerCase();
    }

    @Override
    public AppConstants.HeaderStyle getLeftTitleType() {
        return AppConstants.HeaderStyle.Nation;
    }

    @Override
    public String getTitle() {
        return AppUtils.getString(R.string.music);
    }
}
