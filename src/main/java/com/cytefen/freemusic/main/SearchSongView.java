/*
 * Shows song search results: search(query) clears the list, stops any pending request and
 * downloads results from a configured URL. downloadCompleted parses them with ITunesParser on the
 * UI thread and shows them, but only if they answer the latest request. Tapping a track either
 * opens a song-video page or plays it with the whole list as the queue. A network error shows a
 * toast and, when the list is empty, a touch-to-retry view.
 */
package com.cytefen.freemusic.main;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.google.android.gms.analytics.ITunesParser;
import com.cytefen.freemusic.MainActivity;
import com.cytefen.freemusic.R;

import java.net.URLEncoder;
import java.util.Vector;

import unnamed.AppConstants;
import unnamed.AppManager;
import unnamed.AppUtils;
import unnamed.HttpRequestThread;
import unnamed.ResultListener;
import unnamed.SongAdapter;
import unnamed.SongVideoFragment;
import unnamed.Track;

public class SearchSongView extends FrameLayout implements AdapterView.OnItemClickListener{
	
	ListView _listView;
	
	SongAdapter _adapterSong;
	
	private ViewGroup _contentView;
	
	private Vector<Track> _songList = new Vector<Track>();
	
	private boolean _isLoading = false;
	
	// The pending request, stopped when a new query starts so that its answer can't replace the new one's.
	private HttpRequestThread _httpGetFile;
	
	public boolean mIsSearched;
	
	String _query;
	
	View _viewNoItem;
	
	private LoadingView _busyView;
	
	private View _viewReload;
	
	public SearchSongView(Context context) {
		super(context);
		if (_contentView == null){
			createView();
		}
		addView(_contentView);
	}
	
	public void createView() {
		_contentView = (ViewGroup) MainActivity.getInstance().getLayoutInflater().inflate(R.layout.abc_container_view, null);
		_listView = new ListView(getContext());
		_adapterSong = new SongAdapter(_songList, AppConstants.ListType.Normal);
		_listView.setAdapter(_adapterSong);
		_listView.setOnItemClickListener(this);
		_contentView.addView(_listView);
	}
	
	/**
	 * Shows the no-item view only for an empty list, adding it at most once and removing it once
	 * results exist.
	 */
	public void setDataSource(Vector<Track> songList){
		if(songList.size() == 0){
			if(_viewNoItem == null){
				_viewNoItem = AppUtils.createNoItem(MainActivity.getInstance(), MainActivity.getInstance().getString(R.string.no_song_found));
				_contentView.addView(_viewNoItem);
			}
		}else{
			if(_viewNoItem != null){
				_contentView.removeView(_viewNoItem);
				_viewNoItem = null;	
			}
		}
		_songList = songList;
		_adapterSong.setDataSource(_songList);
		_adapterSong.notifyDataSetChanged();
	}
	
	/**
	 * Also clears _isLoading, so during a search a newer query is not blocked; the older request
	 * is stopped in search instead and its answer dropped.
	 */
	private void resetDataSource(){
		_listView.setSelectionFromTop(0, 0);
		if(_viewNoItem != null){
			_contentView.removeView(_viewNoItem);
			_viewNoItem = null;	
		}
		_songList = new Vector<Track>();
		_adapterSong.setDataSource(_songList);
		_adapterSong.notifyDataSetChanged();
		_isLoading = false;
	}
	
	/**
	 * Redraws the list; does nothing before the adapter exists and catches any exception.
	 */
	public void notifyDataSetChanged() {
		try {
			if (_adapterSong != null) {
				_adapterSong.notifyDataSetChanged();
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
	
/////////////////////////////// LOAD DATA FROM SEARCH FEATURE  //////////////////////////////
	
	public void search(String query){
		if(AppUtils.isNullOrEmpty(query) || _isLoading) return;
		_isLoading = true;
		resetDataSource();
		_query = query;
		if (_httpGetFile != null) _httpGetFile.exit();
		// The returned thread is kept both to stop it on the next query and to match the
		// callback's sender.
		_httpGetFile = AppUtils.download(String.format(AppManager.getConfig().songSearchUrl, URLEncoder.encode(_query)), downloadCompleted);
		showBusyAnimation();
	}
	
	private void search() {
		this.search(_query);
	}
	
	private ResultListener downloadCompleted = new ResultListener() {
		
		@Override
		public void returnResult(Object sender, ResultCode resultType, byte[] data) {
			MainActivity.getInstance().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// An answer to a request that a newer one replaced is dropped.
					if (sender != _httpGetFile) return;
					if (resultType == ResultCode.Done) {
						try {
							String content = new String(data);
							// The parse mode comes from the config flag parseListSongInAlbum.
							_songList = ITunesParser.getClipList(content, AppManager.getConfig().parseListSongInAlbum);
							setDataSource(_songList);
							hideBusyAnimation();
							_isLoading = false;
						} catch (Throwable e) {
							e.printStackTrace();
							hideBusyAnimation();
							_isLoading = false;
						}
					}
					if (resultType ==  ResultCode.NetworkError) {
						try {
							AppUtils.showMessageToast(MainActivity.getInstance().getString(R.string.network_error));
							hideBusyAnimation();
							_isLoading = false;
							// The retry view appears only when no results are shown, so earlier
							// results stay visible.
							if(_songList.size() == 0){
								initReloadEvent();
							}
							
						} catch (Throwable e) {
							e.printStackTrace();
						}
					}
				}
			});
		}
	};
	
	private void hideBusyAnimation() {
		AppUtils.hideBusyAnimation(_contentView, _busyView);
	}

	private void showBusyAnimation() {
		_busyView = AppUtils.showBusyAnimation(_contentView, _busyView);
	}
	
//******************************** LISTENER  - ListView
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		try {
			// Positions map one to one onto _songList, since this list has no placeholder rows.
			Track track = _songList.elementAt(position);
			// A track with an iTunes id opens the song-video page only when the enable_suggestions
			// preference is on (default false); otherwise it plays at once with the full result
			// list.
			if(!AppUtils.isNullOrEmpty(track.iTunesId) && AppUtils.getSharedPrefValue("enable_suggestions", false)){
				SongVideoFragment songFragment = SongVideoFragment.newInstance(track);
				MainActivity.getInstance().launchFragment(songFragment);
				MainActivity.getInstance().collapsePlayer();
			}else{
				MainActivity.getInstance().play(track, _songList, true);
			}				
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The first touch removes the view and reruns the last query.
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
				search();
				return false;
			}
		});
		
	}
	
}
