/*
 * Shows an artist as a two-tab pager, with songs on one tab and albums on the other. The songs tab
 * uses ArtistSongsFragment for an artist collection and AlbumSongsFragment otherwise.
 * notifyDataSetChanged only reaches AlbumSongsFragment, and getTab supplies a header with the
 * artist name and a back icon.
 */
package unnamed;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cytefen.freemusic.MainActivity;
import com.cytefen.freemusic.R;
import com.viewpagerindicator.TabPageIndicator;

public final class ArtistFragment extends TabFragment implements
		DataChangeListener {
	private ArtistInfo _artistInfo;
	ArtistSongsFragment _collectionSongsView;
	AlbumSongsFragment _artistSongsView;
	AlbumListFragment _artistAlbumsView;
	private boolean _isArtistCollection;

	/**
	 * The artist and the flag live only in fields; the bundle carries only the artist id under
	 * "FragmentId".
	 */
	public static ArtistFragment newInstance(ArtistInfo artistInfo,
			boolean isArtistCollection) {
		ArtistFragment fragment = new ArtistFragment();
		fragment._artistInfo = artistInfo;
		fragment._isArtistCollection = isArtistCollection;
		Bundle bundle = new Bundle();
		bundle.putString("FragmentId", artistInfo.id);
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// A fragment not built through newInstance has no artist, so it shows a blank view instead
		// of failing.
		if (_artistInfo == null)
			return new View(getActivity());

		return createView();
	}

	private View createView() {
		View view = MainActivity.getInstance().getLayoutInflater()
				.inflate(R.layout.tabs_view, null);

		_artistAlbumsView = AlbumListFragment.newInstance(_artistInfo);

		Fragment[] fragments; 

		if(_isArtistCollection)
		{
			_collectionSongsView = ArtistSongsFragment.newInstance(_artistInfo);
			fragments = new Fragment[] {_collectionSongsView,  _artistAlbumsView };
		}else{
			_artistSongsView = AlbumSongsFragment.newInstance(_artistInfo);
			fragments = new Fragment[] {_artistSongsView,  _artistAlbumsView };
		}

		String[] titles = { 
				"songs",
				"albums" 
				};

		FragmentArrayPagerAdapter adapter = new FragmentArrayPagerAdapter(
				getChildFragmentManager(), fragments, titles);

		ViewPager pager = (ViewPager) view.findViewById(R.id.pager);
		pager.setAdapter(adapter);
		// A limit of 4 exceeds the two pages, so both tabs stay alive while the user swipes.
		pager.setOffscreenPageLimit(4);
		TabPageIndicator indicator = (TabPageIndicator) view.findViewById(R.id.indicator);
		indicator.setViewPager(pager);
		return view;
	}

	@Override
	public void notifyDataSetChanged() {
		try {
			if (_artistSongsView != null)
				_artistSongsView.notifyDataSetChanged();
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	@Override
	public TabInfo getTab() {
		return new TabInfo() {
			@Override
			public String getTitle() {
				return _artistInfo.name;
			}

			@Override
			public AppConstants.HeaderStyle getLeftTitleType() {
				return AppConstants.HeaderStyle.BackIcon;
			}

			@Override
			public View.OnClickListener getOnClickListener() {
				return null;
			}

			@Override
			public String getLeftTitle() {
				return null;
			}
		};
	}

}
