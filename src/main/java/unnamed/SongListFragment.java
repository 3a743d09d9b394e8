/*
 * Shows the tracks of a playlist (or of a channel, by its id) in a ListView and loads them one
 * page at a time. loadData resets the list. loadVideoData then asks the playlist API for a page by
 * its token. On the UI thread, processData either finishes on an empty page or asks for details of
 * that page's ids. downloadVideoDetailsCompleted appends the available tracks plus a trailing null
 * sentinel when another page exists; the adapter shows that sentinel as its last row. _isLoading
 * allows only one request chain at a time. A failure shows a tap-to-reload view on an empty list,
 * or an error state on the adapter's last row. Scrolling to the sentinel loads the next page, as
 * does tapping it after an error.
 */
package unnamed;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.google.android.gms.dynamic.YouTubeParser;
import com.cytefen.freemusic.MainActivity;
import com.cytefen.freemusic.R;
import com.cytefen.freemusic.main.LoadingView;

import java.util.Vector;

public final class SongListFragment extends TabFragment implements AbsListView.OnScrollListener, AdapterView.OnItemClickListener {
	
	/**
	 * Empty-state view; present only while the list is empty and no network error was reported.
	 */
	View 				_viewNoItem;
	private ViewGroup 	_contentView;
	private View 		_viewReload;
	ListView 			_listView;
	LoadMoreVideoAdapter _adapterSong;
	private AppConstants.ListType _songListType;
	private ChannelInfo _channelInfo;
	private Playlist _playlistInfo;
	/**
	 * An empty token means no further page, and loadMoreData then does nothing.
	 */
	private String _nextPageToken = "";
	/**
	 * Token and tracks of the page in flight, held apart until its details arrive.
	 */
	private String _nextPageTokenSearching = "";
	private Vector<Track> _songList = new Vector<Track>();
	private Vector<Track> _songListSearching = new Vector<Track>();
	private LoadingView _busyView;
	/**
	 * Set when a request failed while tracks were shown; it stops scroll-triggered loading until
	 * the user taps the last row.
	 */
	private boolean _isNetworkError;
	public boolean mIsTracksSearched = false;
	/**
	 * Cleared on every completion path, success or failure, so the next load can start.
	 */
	private boolean _isLoading = false;
	
	/**
	 * The arguments keep the playlist's id ("FragmentId") and title and the list type, so that a
	 * fragment recreated by the system can build the playlist again.
	 */
	public static SongListFragment newInstance(Playlist playlist, AppConstants.ListType songListType) {
		SongListFragment f = new SongListFragment();
        Bundle args = new Bundle();
        args.putString("FragmentId", playlist.id);
        args.putString("Title", playlist.title);
        args.putSerializable("ListType", songListType);
        f.setArguments(args);
        f._songListType = songListType;
        f._playlistInfo = playlist;
        return f;
	}
	
	/**
	 * Sets only _channelInfo, so onCreateView builds the playlist from the channel id in
	 * "FragmentId" and _songListType stays null.
	 */
	public static SongListFragment newInstance(ChannelInfo channelInfo) {
		SongListFragment f = new SongListFragment();
        Bundle args = new Bundle();
        args.putString("FragmentId", channelInfo.id);
        f.setArguments(args);
        f._channelInfo = channelInfo;
        return f;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// After app termination, a blank view is returned and nothing is loaded.
		if (MainActivity.getInstance().isAppTerminated()) {
			return new View(this.getActivity());
		}
		
		// A fragment recreated by the system has only its arguments.
		if (_playlistInfo == null) {
			_playlistInfo = new Playlist();
			_playlistInfo.id = getArguments().getString("FragmentId");
			_playlistInfo.title = getArguments().getString("Title");
			_songListType = (AppConstants.ListType) getArguments().getSerializable("ListType");
		}
		
		// createView must run first, because loading and setDataSource use _contentView and
		// _adapterSong.
		this.createView();
		this.loadData();
		return _contentView;
	}
	
	public void createView() {
		_contentView = (ViewGroup) MainActivity.getInstance().getLayoutInflater().inflate(R.layout.abc_container_view, null);
		
		_listView = new ListView(MainActivity.getInstance());
		// For a fragment built from a channel, _songListType is null here.
		_adapterSong =  new LoadMoreVideoAdapter(_songList, _songListType);
		_listView.setAdapter(_adapterSong);
		_listView.setOnItemClickListener(this);
		_listView.setOnScrollListener(this);
		_contentView.addView(_listView);
	}
	
	public void setDataSource(Vector<Track> songList, boolean isNetworkError) {
		// The empty-state view appears only for an empty list with no network error; otherwise any
		// existing one is removed.
		if (isNetworkError || songList.size() > 0) {
			if (_viewNoItem != null) {
				_contentView.removeView(_viewNoItem);
				_viewNoItem = null;
			}
		}
		else if (_viewNoItem == null) {
			_viewNoItem = AppUtils.createNoItem(MainActivity.getInstance(),
					MainActivity.getInstance().getString(R.string.no_song_found));
			_contentView.addView(_viewNoItem);
		}
		
		// The passed vector itself becomes _songList, so later appends by this fragment go into
		// it.
		_songList =  songList;
		_adapterSong.setDataSource(_songList);
	}
	
	private void loadData() {
		if (_isLoading) return;
		
		_isLoading = true;
		
		// An empty token asks for the first page; the adapter keeps showing the old vector until
		// setDataSource is called again.
		_nextPageToken = "";
		_songList =  new Vector<Track>();
		this.loadVideoData();
		this.showBusyAnimation();
	}
	
	public void loadMoreData() {
		if (_isLoading) return;
		// An empty token means the last page has already been added.
		if (AppUtils.isNullOrEmpty(_nextPageToken)) return;
		
		_isLoading = true;
		this.loadVideoData();
	}
	
	public void loadVideoData() {
		String url = AppManager.getConfig().youtubeVideosInPlaylistApi;
		// The config template takes the playlist id first and the page token second.
		url = String.format(url, _playlistInfo.id, _nextPageToken);
		AppUtils.download(url, this.downloadCompleted);
	}

	private void processData(String results) {
		Pair<String, Vector<Track>> queryResult = YouTubeParser.getVideosInPlaylist(results);
		_songListSearching = queryResult.getValue();
		// The token moves on only once this page is added, so a retry after a failed details
		// request asks for the same page again.
		_nextPageTokenSearching = queryResult.getKey();
		
		// An empty page ends loading without a details request.
		if (_songListSearching.size() == 0) {
			_nextPageToken = _nextPageTokenSearching;
			// Drops the trailing null sentinel so no load-more row stays at the end.
			if (_songList.size() > 0 && _songList.elementAt(_songList.size() - 1) == null) {
				_songList.remove(_songList.size() - 1);
			}
			
			this.setDataSource(_songList, false);
			this.hideBusyAnimation();
			_isLoading = false;
		}
		else {
			this.loadVideosInfo();
		}
	}
	
	private void loadVideosInfo() {
		// Builds a comma-separated id list, e.g. ids a, b, c give "a,b,c".
		String ids = "";
		for (Track info : _songListSearching) {
			if (ids == "") ids = info.id;
			else ids += "," + info.id;
		}
		
		String url = AppManager.getConfig().youtubeSearchApiDetailsUrl;
		url = String.format(url, ids);
		// Second request: details for this page, handled by downloadVideoDetailsCompleted.
		AppUtils.download(url, this.downloadVideoDetailsCompleted);
	}
	
	private void hideBusyAnimation() {
		AppUtils.hideBusyAnimation(_contentView, _busyView);
	}
	
	private void showBusyAnimation() {
		// The returned view is kept so that hideBusyAnimation can remove it.
		_busyView = AppUtils.showBusyAnimation(_contentView, _busyView);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// A tap on the sentinel row only retries after an error; otherwise it is ignored, since a
		// load is pending or can start by scrolling.
		if (position == _songList.size() - 1 && _songList.lastElement() == null) {
			if (_isNetworkError) {
				_isNetworkError = false;
				// The adapter's flag is cleared and redrawn before the retry, so the row leaves
				// its error state.
				_adapterSong.mIsNetworkError = false;
				_adapterSong.notifyDataSetChanged();
				
				this.loadMoreData();
			}
			return;
		}
		
		Track songInfo = _songList.elementAt(position);
		// The whole list, including a possible trailing null, is passed along with the tapped
		// track.
		MainActivity.getInstance().play(songInfo, _songList, true);
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Acts only once scrolling stops.
		if (scrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE) return;
		
		// True when the adapter's last row, the sentinel when more pages exist, is visible.
		if (_listView.getLastVisiblePosition() == (_listView.getAdapter().getCount() - 1)){
			if (_songList.size() > 0 && _songList.elementAt(_songList.size() - 1) == null){
				if (_isNetworkError) return;
				this.loadMoreData();
			}			
		}
	}
	
	private ResultListener downloadCompleted = new ResultListener() {
		@Override
		public void returnResult(Object sender, final ResultCode resultType, final byte[] data) {
			// The result is handled on the UI thread, so list state and views change only there.
			MainActivity.getInstance().runOnUiThread(new Runnable() {
				public void run() {
					if (resultType == ResultCode.Done) {
						try {
							String results = new String(data);
							processData(results);
						} catch (Throwable e) {
							e.printStackTrace();
							hideBusyAnimation();
							_isLoading = false;
						}
					}
					
					if (resultType != ResultCode.Done) {
						try {
							AppUtils.showMessageToast(MainActivity.getInstance().getString(R.string.network_error));
							hideBusyAnimation();
							_isLoading = false;
							// With nothing shown, a full reload view replaces the list; otherwise
							// the adapter's last row shows the error.
							if (_songList.size() == 0) {
								initReloadEvent();
							} else {
								_isNetworkError = true;
								_adapterSong.mIsNetworkError = true;
								_adapterSong.notifyDataSetChanged();
							}
						} catch (Throwable e) {
							e.printStackTrace();
						}
					}
				}
			});
		}
	};
	
	private ResultListener downloadVideoDetailsCompleted = new ResultListener() {
		@Override
		public void returnResult(Object sender, final ResultCode resultType, final byte[] data) {
			MainActivity.getInstance().runOnUiThread(new Runnable() {
				public void run() {
					if (resultType == ResultCode.Done) {
						try {
							String results = new String(data);
							// Details are filled into the page's tracks; getAvailableVideos then
							// picks which of them to add.
							YouTubeParser.populateVideosInfo(_songListSearching, results);
							// The old sentinel is removed first, so the new one lands after the
							// appended tracks.
							if (_songList.size() > 0 && _songList.elementAt(_songList.size() - 1) == null) {
								_songList.remove(_songList.size() - 1);
							}
							
							_songList.addAll(YouTubeParser.getAvailableVideos(_songListSearching));
							// The token is committed only here, after the page was added.
							_nextPageToken = _nextPageTokenSearching;
							if (!AppUtils.isNullOrEmpty(_nextPageToken)) {
								_songList.add(null);
							}

							setDataSource(_songList, false);
						} catch (Throwable e) {
							e.printStackTrace();
						}
						
						hideBusyAnimation();
						_isLoading = false;
					}
					
					if (resultType != ResultCode.Done) {
						try {
							AppUtils.showMessageToast(MainActivity.getInstance().getString(R.string.network_error));
							hideBusyAnimation();
							_isLoading = false;
							if (_songList.size() == 0) {
								initReloadEvent();
							} else {
								_isNetworkError = true;
								_adapterSong.mIsNetworkError = true;
								_adapterSong.notifyDataSetChanged();
							}
						} catch (Throwable e) {
							e.printStackTrace();
						}
					}
				}
			});
		}
	};
	
	private void initReloadEvent() {
		LayoutInflater inflater = MainActivity.getInstance().getLayoutInflater();
		// An existing reload view is reused; only its touch listener is replaced.
		if (_viewReload == null) {
			_viewReload = inflater.inflate(R.layout.reload_view, null);
			_contentView.addView(_viewReload);
		}
		
		_viewReload.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Any touch removes the reload view and restarts from the first page; returning
				// false leaves the event unconsumed.
				if(_viewReload != null) {
					_contentView.removeView(_viewReload);
					_viewReload = null;
				}
				
				loadData();
				return false;
			}
		});
	}

	@Override
	public TabInfo getTab() {
		return new TabInfo() {
			// For a fragment built from a channel, no "Title" argument exists, so this title is
			// null.
			public String getTitle() { return _playlistInfo.title; }
			public AppConstants.HeaderStyle getLeftTitleType() { return AppConstants.HeaderStyle.BackIcon; }
			public String getLeftTitle() { return null; }
			public View.OnClickListener getOnClickListener() { return null; }
		};
	}
}
