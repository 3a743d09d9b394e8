/*
 * Shows a genre as two pages, top songs and albums, each a child fragment created for the genre
 * and added to a FragmentListPagerAdapter on this fragment's child fragment manager, with a tab
 * indicator bound to the pager. notifyDataSetChanged is passed only to the songs page. getTab
 * gives a text-style header titled with the genre name.
 */
package unnamed;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cytefen.freemusic.MainActivity;
import com.cytefen.freemusic.R;
import com.viewpagerindicator.TabPageIndicator;

public final class GenreTabsFragment extends TabFragment implements DataChangeListener {
	/**
	 * Tab labels; their order follows the addFragment calls in createView.
	 */
	private final String SONGS = "SONGS", ALBUMS = "ALBUMS";
	private MediaEntry _genreInfo;
	private GenreTopSongsFragment _genreSongsView;

	public static GenreTabsFragment newInstance(MediaEntry genreInfo) {
		GenreTabsFragment fragment = new GenreTabsFragment();
		fragment._genreInfo = genreInfo;
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return createView();
	}
	
	private View createView() {
		LayoutInflater inflater = MainActivity.getInstance().getLayoutInflater();
		View view = inflater.inflate(R.layout.tabs_view, null);

		ViewPager pager = (ViewPager) view.findViewById(R.id.pager);
		FragmentListPagerAdapter pagerAdapter = new FragmentListPagerAdapter(getChildFragmentManager());
		
		// Kept in a field so notifyDataSetChanged can reach it. Each createView makes new child
		// fragments.
		_genreSongsView = GenreTopSongsFragment.newInstance(_genreInfo);
		AlbumListFragment albumsView = AlbumListFragment.newInstance(_genreInfo);
		
		pagerAdapter.addFragment(_genreSongsView, SONGS);
		pagerAdapter.addFragment(albumsView, ALBUMS);
		pager.setAdapter(pagerAdapter);

		TabPageIndicator indicator = (TabPageIndicator) view.findViewById(R.id.indicator);
		indicator.setViewPager(pager);

		return view;
	}

	@Override
	public void notifyDataSetChanged() {
		try {
			if (_genreSongsView != null) {
				_genreSongsView.notifyDataSetChanged();
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	@Override
	public TabInfo getTab() {
		return new TabInfo() {
			
			@Override
			public View.OnClickListener getOnClickListener() {
				return null;
			}
			
			@Override
			public AppConstants.HeaderStyle getLeftTitleType() {
				return AppConstants.HeaderStyle.Text;
			}
			
			@Override
			public String getTitle() {
				return _genreInfo.name;
			}
			
			@Override
			public String getLeftTitle() {
				return null;
			}
			
		};

	}
}
