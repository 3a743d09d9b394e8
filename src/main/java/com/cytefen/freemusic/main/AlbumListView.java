/*
 * Shows a grid of albums and fills it by downloading and parsing JSON. The constructor sets the
 * mode: an artist view makes one download per artist id and appends each result, a genre view
 * loads one top chart, and the plain constructor waits for search calls. Every download reports to
 * the shared downloadCompleted listener, which moves to the UI thread and uses the fields that are
 * set to decide whether to replace or append. Those fields must therefore stay unchanged between a
 * request and its reply. A failure shows a toast, and on an empty grid it adds a tap-to-reload
 * overlay that repeats the last request.
 */
package com.cytefen.freemusic.main;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;

import com.google.android.gms.analytics.GenreListStore;
import com.google.android.gms.analytics.ITunesParser;
import com.cytefen.freemusic.MainActivity;
import com.cytefen.freemusic.R;

import java.util.Vector;

import unnamed.AlbumAdapter;
import unnamed.AlbumInfo;
import unnamed.AlbumSongsFragment;
import unnamed.AppManager;
import unnamed.AppUtils;
import unnamed.ArtistInfo;
import unnamed.MediaEntry;
import unnamed.ResultListener;

/**
 * Album grid filled from one of three sources: an artist's albums, a genre's top chart, or a
 * search query. Which one is used depends on whether _genreInfo or _artistInfo is set.
 */
public class AlbumListView extends FrameLayout implements AdapterView.OnItemClickListener{
	/**
	 * The list the adapter shows. Genre and search replies replace the reference, while artist
	 * replies grow it in place with addAll.
	 */
	private Vector<AlbumInfo> _albumList = new Vector<AlbumInfo>();
	/**
	 * Holds the result of the latest single artist-id or search request before it is merged into,
	 * or swapped in as, _albumList.
	 */
	private Vector<AlbumInfo> _albumListLoading = new Vector<AlbumInfo>();
	/**
	 * Last non-empty query, which search() sends again when the reload overlay is tapped.
	 */
	private String _query;
	private AlbumAdapter _adapter;
	GridView _listView;
	private ViewGroup layoutContainer;
	/**
	 * Holds whatever AppUtils.showBusyAnimation returned, and is passed back to it and to
	 * hideBusyAnimation on later calls.
	 */
	private LoadingView _busyView;
	View _viewNoItem;
	private View _viewReload;
	private ArtistInfo _artistInfo;
	private MediaEntry _genreInfo;
	/**
	 * Index into _artistInfo.ids of the id being fetched. An artist's albums are gathered across
	 * all its ids, one request at a time.
	 */
	private int _artistIdIndex;
	public boolean mIsSearched;
	/**
	 * Search mode: no artist or genre is set, so nothing loads until search(query) is called.
	 */
	public AlbumListView(Context context) {
		super(context);
		createView();
	}

	public AlbumListView(Context context, ArtistInfo artistInfo) {
		super(context);
		_artistInfo = artistInfo;
		createView();
		loadData();
	}

	public AlbumListView(Context context, MediaEntry genreInfo) {
		super(context);
		_genreInfo = genreInfo;
		createView();
		loadData();
	}

	private void createView() {		
		layoutContainer = (ViewGroup)MainActivity.getInstance().getLayoutInflater().inflate(R.layout.abc_artists_view, null);
		_listView = (GridView) layoutContainer.findViewById(R.id.grid_view);
		_adapter = new AlbumAdapter(MainActivity.getInstance(), _albumList);
		_listView.setAdapter(_adapter);
		// The column width comes from AppUtils.getAlbumWidth, not from the layout.
		_listView.setColumnWidth(AppUtils.getAlbumWidth());
		_listView.setOnItemClickListener(this);
		addView(layoutContainer);
	}

	/**
	 * Adds the no-album placeholder at most once for an empty list and removes it when items
	 * arrive.
	 */
	public void setDataSource(Vector<AlbumInfo> albumList){
		if (albumList.size() == 0){
			if (_viewNoItem == null){
				_viewNoItem = AppUtils.createNoItem(MainActivity.getInstance(), AppUtils.getString(R.string.no_album_found));
				layoutContainer.addView(_viewNoItem);
			}
		}
		else{
			if (_viewNoItem != null){
				layoutContainer.removeView(_viewNoItem);
				_viewNoItem = null;
			}
		}
		// _albumList now refers to the passed vector itself, so an artist chain's later addAll
		// grows this same vector.
		_albumList = albumList;
		_adapter.setDataSource(_albumList);
	}
	
	public void changeNation(){
		if (_genreInfo != null){
			// Changing nation resets the genre to the first one of the new nation, clears the grid
			// and reloads.
			_genreInfo = GenreListStore.getGenreInfos(AppManager.getMusicNation().nationCode).getValue().elementAt(0);
			// Only the adapter is cleared here. _albumList keeps the old albums until the new
			// chart's reply replaces it.
			_adapter.setDataSource(new Vector<AlbumInfo>());
			loadData();
		}
	}
	
	/**
	 * Artist takes priority over genre. The genre branch reads _genreInfo.code, so this is only
	 * reached once one of the two is set, and the plain constructor never calls it.
	 */
	private void loadData(){
		if (_artistInfo != null){
			loadAlbumsOfArtist();
		}
		else{
			loadAlbumsOfGenre();
		}
	}
	
	private void loadAlbumsOfGenre() {
		// Genre code 0 selects the all-genres chart URL. Any other code is placed between the two
		// by-genre suffixes.
		String urlTop = _genreInfo.code == 0 ? 
				AppManager.getConfig().parseListAlbumInTop.prefix + AppManager.getMusicNation().nationCode + AppManager.getConfig().parseListAlbumInTop.suffixForTopAll
				: AppManager.getConfig().parseListAlbumInTop.prefix + AppManager.getMusicNation().nationCode + AppManager.getConfig().parseListAlbumInTop.suffixForTopByGenre1 + _genreInfo.code + AppManager.getConfig().parseListAlbumInTop.suffixForTopByGenre2;
		// Chart and artist URLs go through buildUrlNoCacheByDay before download, while search URLs
		// are sent as they are.
		AppUtils.download(AppUtils.buildUrlNoCacheByDay(urlTop), downloadCompleted);
		showBusyAnimation();
	}
	
	private void loadAlbumsOfArtist(){
		// Falls back to _artistInfo.id when the ids list is empty or the index has run past its
		// end.
		String artistId = _artistInfo.ids.size() > 0 && _artistInfo.ids.size() > _artistIdIndex ? 
				_artistInfo.ids.elementAt(_artistIdIndex) : _artistInfo.id;
		// lookupAlbumsOfArtist is a format string with one slot for the id.
		String url = String.format(AppManager.getConfig().lookupAlbumsOfArtist, artistId);
		AppUtils.download(AppUtils.buildUrlNoCacheByDay(url), downloadCompleted);
		// The spinner is shown only for the first id. Later ids are chained from the callback
		// while it is still showing.
		if (_artistIdIndex == 0){
			showBusyAnimation();
		}
	}

	/**
	 * Handles every request this view makes. A reply carries no tag, so the branch taken depends
	 * on _genreInfo and _artistInfo as they are when the reply arrives.
	 */
	private ResultListener downloadCompleted = new ResultListener(){

		@Override
		public void returnResult(Object sender, ResultCode resultCode,  final byte[] data) {
			MainActivity.getInstance().runOnUiThread(new Runnable(){

				@Override
				public void run() {
					if (resultCode == ResultCode.Done){
						try {
							// Decodes the bytes with the platform default charset.
							String json = new String(data);
							// A set genre wins: its result replaces the list. Artist results are
							// appended, and search results replace the list.
							if (_genreInfo != null){
								_albumList = ITunesParser.getAlbumListInTop(json, AppManager.getConfig().parseListAlbumInTop);
							}
							else{
								_albumListLoading = ITunesParser.getAlbumList(json, AppManager.getConfig().parseListAlbumSearch);
								if (_artistInfo != null){
									_albumList.addAll(_albumListLoading);
									
									// An artist may have several ids; fetch the albums of the next one
									_artistIdIndex++;
									// Example with three ids: the first reply moves the index to 1
									// and fetches the second id, and the second reply moves it to
									// 2 and fetches the third. The third reply moves it to 3,
									// fails this test and falls through to show all three batches
									// at once.
									if (_artistInfo.ids.size() > 0 && _artistInfo.ids.size() > _artistIdIndex){
										loadData();
										// Returns before setDataSource and hiding the spinner, so
										// the grid is filled once, after the last id.
										return;
									}
								}
								else{
									_albumList = _albumListLoading;
								}
							}
							setDataSource(_albumList);
						} catch (Throwable e) {
							// A parse failure is only logged. The spinner is still hidden below
							// and the grid keeps what it showed before.
							e.printStackTrace();
						}
						hideBusyAnimation();
					}

					// Every non-Done code takes this branch, not only a network failure.
					if (resultCode != ResultCode.Done){
						AppUtils.showMessageToast(R.string.network_error);
						hideBusyAnimation();
						// The reload overlay appears only when nothing is shown. Albums already
						// gathered stay visible after a failure.
						if (_albumList.size() == 0){
							initReloadEvent();
						}
					}
				}
			});
		}
	};

	/**
	 * Swaps the genre and reloads without clearing the adapter, and the new chart replaces the
	 * list when it arrives. If an artist is set, loadData still takes the artist branch.
	 */
	public void updateNewData(MediaEntry genreInfo) {
		_genreInfo = genreInfo;
		loadData();
	}

	public void search(String query) {
		// Null or empty queries are ignored, leaving the grid and _query as they were.
		if (!AppUtils.isNullOrEmpty(query)){
			_query = query;
			resetDataSource();
			// urlPart is a format string that takes the URL-encoded query.
			AppUtils.download(String.format(AppManager.getConfig().parseListAlbumSearch.urlPart, AppUtils.encodeUrl(_query)), downloadCompleted);
			showBusyAnimation();
		}
	}

	/**
	 * Repeats the last query. Before any search, _query is null and this does nothing.
	 */
	public void search() {
		search(_query);
	}

	private void resetDataSource(){
		// Scrolls back to the top before the new results arrive.
		_listView.setSelection(0);
		if (_viewNoItem != null){
			layoutContainer.removeView(_viewNoItem);
			_viewNoItem = null;
		}
		_albumList = new Vector<AlbumInfo>();
		_adapter.setDataSource(_albumList);
		_adapter.notifyDataSetChanged();
	}

	private void hideBusyAnimation() {
		AppUtils.hideBusyAnimation(layoutContainer, _busyView);
	}

	private void showBusyAnimation() {
		_busyView = AppUtils.showBusyAnimation(layoutContainer, _busyView);
	}

	private void initReloadEvent(){
		LayoutInflater inflater = MainActivity.getInstance()
				.getLayoutInflater();
		// An existing overlay is reused so that repeated failures do not stack overlays. The touch
		// listener is set again each time.
		if (_viewReload == null) {
			_viewReload = inflater.inflate(R.layout.reload_view, null);
			layoutContainer.addView(_viewReload);
		}


		_viewReload.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(_viewReload != null){
					layoutContainer.removeView(_viewReload);
					_viewReload = null;
				}
				// A reload restarts the artist id chain from the first id.
				_artistIdIndex = 0;
				// With neither an artist nor a genre set, the view is in search mode, so the last
				// query is sent again.
				if (_genreInfo == null && _artistInfo == null){
					search();
				}
				else{
					loadData();
				}
				return false;
			}

		});
	}
	
	@Override
	public void onItemClick(AdapterView<?> parentView, View selectedItemView,
			int position, long id) {
		try {
			// Grid position maps straight to _albumList, with no header offset.
			AlbumSongsFragment fragment = AlbumSongsFragment.newInstance(_albumList.elementAt(position));
			MainActivity.getInstance().launchFragment(fragment);
		} catch (Throwable e) {
			try {
				e.printStackTrace();
			} catch (Throwable e1) {
				e1.printStackTrace();
			}
		}
	}
}
