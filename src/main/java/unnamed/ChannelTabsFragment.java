/*
 * Shows a channel as two swipeable pages, a video list and a playlist list, both built for the
 * channel id, with a tab indicator bound to the pager. The id is also stored in the arguments, so
 * a fragment the system recreates without its fields can rebuild the pages. notifyDataSetChanged
 * goes only to the video list, and getTab gives a back-icon header titled with the channel title.
 */
package unnamed;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cytefen.freemusic.MainActivity;
import com.cytefen.freemusic.R;
import com.cytefen.freemusic.main.SearchPlaylistsTabView;
import com.cytefen.freemusic.main.VideoListView;
import com.viewpagerindicator.TabPageIndicator;

public final class ChannelTabsFragment extends TabFragment implements DataChangeListener {
	private final String VIDEOS = "videos", PLAYLISTS = "playlists";
	/**
	 * The labels are in the same order as the views passed to the pager adapter in createView.
	 */
	private final String[] TABS = new String[]{ VIDEOS, PLAYLISTS };
	private ChannelInfo _channelInfo;
	private VideoListView _videoListView;
	private SearchPlaylistsTabView _playlistListView;
	ViewTabPagerAdapter _adapterTabs;

	public static ChannelTabsFragment newInstance(ChannelInfo channelInfo) {
		ChannelTabsFragment fragment = new ChannelTabsFragment();
		fragment._channelInfo = channelInfo;

		Bundle args = new Bundle();
		args.putString("FragmentId", channelInfo.id.toString());
		fragment.setArguments(args);

		return fragment;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (MainActivity.getInstance().isAppTerminated()) {
			// When the app is terminating, an empty view is returned and no pages are built.
			return new View(getActivity());
		}
		// A fragment recreated by the system has only its arguments, so the channel comes back from
		// the id stored there.
		if (_channelInfo == null) {
			// Only the id comes back this way; other fields, such as the title used by getTab, are
			// those of a new ChannelInfo.
			_channelInfo = new ChannelInfo();
			_channelInfo.id = getArguments().getString("FragmentId");
		}
		return createView();
	}

	private View createView() {
		LayoutInflater inflater = MainActivity.getInstance().getLayoutInflater();
		View view = inflater.inflate(R.layout.tabs_view, null);

		_videoListView = new VideoListView(getActivity(), _channelInfo.id);
		_playlistListView = new SearchPlaylistsTabView(getActivity(), _channelInfo.id);

		View[] views = new View[]{ _videoListView, _playlistListView };
		_adapterTabs = new ViewTabPagerAdapter(getChildFragmentManager(), views, TABS);

		ViewPager pager = (ViewPager) view.findViewById(R.id.pager);
		pager.setAdapter(_adapterTabs);
		// The limit is above the page count, so both pages stay alive once created while the user
		// swipes.
		pager.setOffscreenPageLimit(4);

		TabPageIndicator indicator = (TabPageIndicator) view.findViewById(R.id.indicator);
		indicator.setViewPager(pager);

		return view;
	}

	@Override
	public void notifyDataSetChanged() {
		try {
			if (_videoListView != null) {
				_videoListView.notifyDataSetChanged();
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
				return AppConstants.HeaderStyle.BackIcon;
			}

			@Override
			public String getTitle() {
				return _channelInfo.title;
			}

			@Override
			public String getLeftTitle() {
				return null;
			}

		};

	}
}
