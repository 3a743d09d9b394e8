/*
 * Shows a list of playlists that fills either from a text search (no channel id) or from one
 * channel's playlists (channel id given to the constructor), a page at a time. Every request ends
 * in downloadCompleted, which runs on the UI thread and parses a next-page token and a batch. In
 * channel mode the batch is appended at once; in search mode a second request fetches details for
 * the batch, and downloadDetailsCompleted appends it. While a next-page token exists, a trailing
 * null in _playlists stands for a load-more row, which tapping it or scrolling to it fetches.
 * _isLoading keeps a second request from starting while one is pending.
 */
package com.cytefen.freemusic.main;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.google.android.gms.dynamic.YouTubeParser;
import com.cytefen.freemusic.MainActivity;
import com.cytefen.freemusic.R;

import java.util.Vector;

import unnamed.AppConstants;
import unnamed.AppManager;
import unnamed.AppUtils;
import unnamed.Pair;
import unnamed.PaginatedYouTubePlaylistAdapter;
import unnamed.Playlist;
import unnamed.ResultListener;
import unnamed.SongListFragment;

public class SearchPlaylistsTabView extends FrameLayout implements AbsListView.OnScrollListener, AdapterView.OnItemClickListener{
	
	ListView _listView;
	
	PaginatedYouTubePlaylistAdapter _adapter;
	
	private ViewGroup _contentView;
	
	private boolean _isLoading = false;
	
	public boolean mIsSearched;
	
	String _query;
	
	View _viewNoItem;
	
	private LoadingView _busyView;
	
	private View _viewReload;
	
	private String _channelId;
	
	private String _nextPageToken = "";
	
	/**
	 * Holds the batch just parsed; in search mode it waits here until its details arrive.
	 */
	private Vector<Playlist> _playlistsSearching;
	
	private Vector<Playlist> _playlists= new Vector<Playlist>();
	
	/**
	 * Search mode: nothing loads until search(query) is called.
	 */
	public SearchPlaylistsTabView(Context context) {
		super(context);
		_playlistsSearching = new Vector<Playlist>();
		_playlists= new Vector<Playlist>();
		if (_contentView == null){
			createView();
		}
		addView(_contentView);
	}
	
	/**
	 * Channel mode: the non-empty channel id makes the callbacks take the channel path, and the
	 * first page is requested at once.
	 */
	public SearchPlaylistsTabView(Context context, String channelId) {
		super(context);
		_channelId = channelId;
		_playlistsSearching = new Vector<Playlist>();
		_playlists= new Vector<Playlist>();
		if (_contentView == null){
			createView();
		}
		addView(_contentView);
		loadData();
	}
	
	public void createView() {
		_contentView = (ViewGroup) MainActivity.getInstance().getLayoutInflater().inflate(R.layout.abc_container_view, null);
		_listView = new ListView(getContext());
		// setDataSource later replaces _playlists, so the adapter must be handed each new vector
		// rather than relying on this one.
		_adapter = new PaginatedYouTubePlaylistAdapter(_playlists);
		_listView.setAdapter(_adapter);
		_listView.setOnItemClickListener(this);
		_listView.setOnScrollListener(this);
		_contentView.addView(_listView);
	}
	
	/**
	 * The callbacks pass _playlists itself, so the assignment below usually keeps the same object;
	 * the no-item view is added at most once and removed as soon as there are rows.
	 */
	public void setDataSource(Vector<Playlist> playlists){
		if(playlists.size() == 0){
			if(_viewNoItem == null){
				_viewNoItem = AppUtils.createNoItem(MainActivity.getInstance(), MainActivity.getInstance().getString(R.string.no_playlist));
				_contentView.addView(_viewNoItem);
			}
		}else{
			if(_viewNoItem != null){
				_contentView.removeView(_viewNoItem);
				_viewNoItem = null;	
			}
		}
		_playlists = playlists;
		_adapter.setDataSource(_playlists);
		_adapter.notifyDataSetChanged();
	}
	
	/**
	 * Besides clearing rows and scrolling to the top, empties the token so the next request asks
	 * for the first page.
	 */
	private void resetDataSource(){
		_listView.setSelectionFromTop(0, 0);
		if(_viewNoItem != null){
			_contentView.removeView(_viewNoItem);
			_viewNoItem = null;	
		}
		_playlists = new Vector<Playlist>();
		_adapter.setDataSource(_playlists);
		_adapter.notifyDataSetChanged();
		_nextPageToken = "";
	}
	
/////////////////////////////// LOAD DATA FROM YOUTUBE SEARCH FEATURE  //////////////////////////////
	
	public void search(String query){
		// Empty queries are ignored, and so are calls made while a request is pending.
		if(AppUtils.isNullOrEmpty(query) || _isLoading)
			return;
		_isLoading = true;
		resetDataSource();
		_nextPageToken = "";
		_query = query;
		// With the token just emptied, this asks for the first page of results for the encoded
		// query.
		AppUtils.download(String.format(AppManager.getConfig().youtubeSearchPlaylistApi, AppUtils.encodeUrl(_query), _nextPageToken), downloadCompleted);
		showBusyAnimation();
	}
	
	private void search() {
		this.search(_query);
	}
	
	/**
	 * Reuses the last query with the token saved from the previous page.
	 */
	public void searchMore() {
		if(_isLoading)
			return;
		_isLoading = true;
		AppUtils.download(String.format(AppManager.getConfig().youtubeSearchPlaylistApi, AppUtils.encodeUrl(_query), _nextPageToken), downloadCompleted);
	}
	
	private ResultListener downloadCompleted = new ResultListener() {
		
		@Override
		public void returnResult(Object sender, ResultCode resultType, byte[] data) {
			MainActivity.getInstance().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (resultType == ResultCode.Done) {
						try {
							// Channel mode is chosen by a non-empty channel id; the flag is also
							// passed to the parser.
							boolean isLoadingInTab = !AppUtils.isNullOrEmpty(_channelId);
							Pair<String, Vector<Playlist>> parsed = YouTubeParser.getPlaylists(new String(data), isLoadingInTab, false);
							_nextPageToken = parsed.getKey();
							_playlistsSearching = parsed.getValue();
							// In channel mode, or when a search finds nothing, the batch is shown
							// directly; otherwise details are fetched first. Example: list [A, B,
							// null], batch [C, D], new token non-empty gives [A, B, C, D, null].
							if(_playlistsSearching.size() == 0 || isLoadingInTab){
								// drop the trailing "load more" placeholder
								if (_playlists.size()>0 && _playlists.elementAt(_playlists.size()-1) == null){
									_playlists.remove(_playlists.size()-1);
								}
								if(isLoadingInTab){
									_playlists.addAll(_playlistsSearching);
									if (!AppUtils.isNullOrEmpty(_nextPageToken)) {
										_playlists.add(null);
									}
								}
								setDataSource(_playlists);
								hideBusyAnimation();
								_isLoading = false;
								return;
							}
							// _isLoading stays true here; downloadDetailsCompleted clears it.
							loadPlaylistsInfo();				
						} catch (Throwable e) {
							e.printStackTrace();
							hideBusyAnimation();
							_isLoading = false;
						}
					}
					// With nothing shown yet, a reload view replaces the list; otherwise the
					// adapter's error flag is set, which also stops scroll-triggered loading.
					if (resultType != ResultCode.Done) {
						try {
							AppUtils.showMessageToast(MainActivity.getInstance().getString(R.string.network_error));
							hideBusyAnimation();
							_isLoading = false;
							if(_playlists.size() == 0){
								initReloadEvent();
							}else{
								_adapter.mIsNetworkError = true;
								_adapter.notifyDataSetChanged();
							}
							
						} catch (Throwable e) {
							e.printStackTrace();
						}
					}					
				}
			});
		}
	};
	
	/**
	 * Fills in the details of the pending search batch, then appends it using the same load-more
	 * rule as the channel path.
	 */
	private ResultListener downloadDetailsCompleted = new ResultListener() {
		
		@Override
		public void returnResult(Object sender, ResultCode resultType, byte[] data) {
			MainActivity.getInstance().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (resultType == ResultCode.Done) {
						try {
							String content = new String(data);
							YouTubeParser.populatePlaylistsInfo(_playlistsSearching, content);
							if (_playlists.size()>0 && _playlists.elementAt(_playlists.size()-1) == null){
								_playlists.remove(_playlists.size()-1);
							}
							_playlists.addAll(_playlistsSearching);
							if (!AppUtils.isNullOrEmpty(_nextPageToken)) {
								_playlists.add(null);
							}
							setDataSource(_playlists);
						} catch (Throwable e) {
							e.printStackTrace();
						}
						// Runs even when parsing threw, so a bad response does not leave
						// _isLoading stuck.
						hideBusyAnimation();
						_isLoading = false;
					}
					if (resultType != ResultCode.Done) {
						try {
							AppUtils.showMessageToast(MainActivity.getInstance().getString(R.string.network_error));
							hideBusyAnimation();
							_isLoading = false;
							if(_playlists.size() == 0){
								initReloadEvent();
							}else{
								_adapter.mIsNetworkError = true;
								_adapter.notifyDataSetChanged();
							}
						} catch (Throwable e) {
							e.printStackTrace();
						}
					}
				}
			});
		}
	};
	
/////////////////////////////// LOAD DATA FROM YOUTUBE CHANNEL PLAYLISTS FEATURE  //////////////////////////////
	
	private void loadData(){
		if(_isLoading)
			return;
		_isLoading = true;
		showBusyAnimation();
		// On the first call the token is still empty, so the first page of the channel's playlists
		// is requested.
		AppUtils.download(String.format(AppManager.getConfig().youtubePlaylistsInChannelApi, _channelId, _nextPageToken), downloadCompleted);
		showBusyAnimation();
	}
	
	/**
	 * Fetches the next channel page using the saved token.
	 */
	public void loadDataMore(){
		if(_isLoading)
			return;
		_isLoading = true;
		AppUtils.download(String.format(AppManager.getConfig().youtubePlaylistsInChannelApi, _channelId, _nextPageToken), downloadCompleted);
	}
	
	private void loadPlaylistsInfo(){ // load details for the playlists found by the search
		// Joins the batch ids with commas; for ids a, b and c the request gets "a,b,c".
		String idList = "";
		for(Playlist playlist: _playlistsSearching){
			if (idList == "") {
				idList = playlist.id; 
			}else{
				idList += "," + playlist.id;
			}
		}
		AppUtils.download(String.format(AppManager.getConfig().youtubeSearchPlaylistDetailsApi, idList), downloadDetailsCompleted);
	}
	
	private void hideBusyAnimation() {
		AppUtils.hideBusyAnimation(_contentView, _busyView);
	}

	/**
	 * The returned view is kept so hideBusyAnimation removes the same one.
	 */
	private void showBusyAnimation() {
		_busyView = AppUtils.showBusyAnimation(_contentView, _busyView);
	}
	
//******************************** LISTENER  - ListView */		
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		try {
			// The last position holding null is the load-more row.
			if (position == _playlists.size() - 1 && _playlists.lastElement() == null) {
				// Clearing the error flag first lets the row redraw in its normal state before the
				// retry.
				if (_adapter.mIsNetworkError) {
					_adapter.mIsNetworkError = false;
					_adapter.notifyDataSetChanged();
				}
				if(AppUtils.isNullOrEmpty(_channelId)){
					searchMore();
				}else{
					loadDataMore();
				}
			}else{
				// Any other row opens the song list for that playlist; a null entry does nothing.
				Playlist playlist = _playlists.elementAt(position);
				if (playlist != null) {
					SongListFragment fragment = SongListFragment.newInstance(playlist, AppConstants.ListType.Normal);
					MainActivity.getInstance().launchFragment(fragment);
				}
			}				
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
		int visibleItemCount, int totalItemCount) {
	
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Auto-loads when scrolling stops on the last row, that row is the "load more" row and no
		// error is flagged.
		if (scrollState == SCROLL_STATE_IDLE
				&& _listView.getLastVisiblePosition() == _listView.getAdapter()
						.getCount() - 1 && _playlists.size()>0 && _playlists.lastElement() == null && !_adapter.mIsNetworkError) {
			// As in onItemClick, the channel id decides which loader fetches the next page.
			if(AppUtils.isNullOrEmpty(_channelId)){
				searchMore();
			}else{
				loadDataMore();
			}
		}
	}
	
	/**
	 * Shown only when a failure leaves the list empty; the first touch removes it and reruns the
	 * last search or channel load.
	 */
	private void initReloadEvent(){
		_viewReload = MainActivity.getInstance().getLayoutInflater().inflate(R.layout.reload_view, null);
		_contentView.addView(_viewReload);
		_viewReload.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(_viewReload != null){
					_contentView.removeView(_viewReload);
					_viewReload = null;
				}
				if(AppUtils.isNullOrEmpty(_channelId)){
					search();
				}else{
					loadData();
				}
				return false;
			}
		});
		
	}
	
}
