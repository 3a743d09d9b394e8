/*
 * Shows artist search results in a list inside this frame layout. search builds a request URL from
 * the configured search template and the URL-encoded query, empties the list and starts a
 * download. The listener moves back to the UI thread, parses the reply into artists and hands them
 * to setDataSource, which switches between the list and a no-item view. A network error with
 * nothing listed adds a reload view whose touch repeats the last query, and tapping a row opens
 * that artist's fragment.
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

import unnamed.SearchArtistAdapter;
import unnamed.ArtistFragment;
import unnamed.ArtistInfo;
import unnamed.AppUtils;
import unnamed.AppManager;
import unnamed.HttpRequestThread;
import unnamed.ResultListener;

public class SearchArtistView extends FrameLayout implements AdapterView.OnItemClickListener {
	private ViewGroup _contentView;
	View _viewNoItem;
	ListView _listView;
	private LoadingView _busyView;
	SearchArtistAdapter _adapterArtist;
	private Vector<ArtistInfo> _artistList = new Vector<ArtistInfo>();
	private boolean _isLoading = false;
	// The pending request, stopped when a new query starts so that its answer can't replace the new one's.
	private HttpRequestThread _httpGetFile;
	String _query;
	
	private View _viewReload;
	public boolean mIsSearched;

	private ResultListener downloadCompleted = new ResultListener() {
		@Override
		public final void returnResult(Object sender, ResultListener.ResultCode resultType, final byte[] data) {
			// All view and field updates run on the UI thread through runOnUiThread, whichever
			// thread reports the result.
			MainActivity.getInstance().runOnUiThread(new Runnable() {
				@Override
				public final void run() {
					// An answer to a request that a newer one replaced is dropped.
					if (sender != _httpGetFile) return;
					if (resultType == ResultListener.ResultCode.Done) {
						try {
							String rawDataString = new String(data);
							// The config entry that gives the search URL template is also what
							// tells the parser how to read the reply.
							_artistList = ITunesParser.getArtistList(rawDataString, AppManager.getConfig().parseListArtistSearch);

							setDataSource(_artistList);
							hideBusyAnimation();
							
							_isLoading = false;
						}
						catch (Throwable e) {
							e.printStackTrace();
							hideBusyAnimation();
							
							_isLoading = false;
						}
					}
					
					if (resultType == ResultListener.ResultCode.NetworkError) {
						try {
							AppUtils.showMessageToast(MainActivity.getInstance().getString(R.string.network_error));
							hideBusyAnimation();
							
							_isLoading = false;
							
							// With artists still listed a toast is enough; only an empty list gets
							// the reload view.
							if (_artistList.size() == 0) {
								initReloadEvent();
							}
						}
						catch (Throwable e) {
							e.printStackTrace();
						}
					}
				}});

		}};
		
		public SearchArtistView(Context context) {
			super(context);
			// _contentView has no initializer, so createView always runs here before its result is
			// added to this frame.
			if (_contentView == null) {
				createView();
			}
       
    addView(_contentView);
}

	public void createView() {
		//generate UI
		_contentView = (ViewGroup)(MainActivity.getInstance().getLayoutInflater().inflate(R.layout.abc_container_view, null));
		_listView = new ListView(getContext());
		_adapterArtist = new SearchArtistAdapter(getContext(), _artistList);
		_listView.setAdapter(_adapterArtist);
		_listView.setOnItemClickListener(this);
		
		_contentView.addView(_listView);
	}

	public void setDataSource(Vector<ArtistInfo> artistList) {
		// The no-item view is added at most once, guarded by its field, and removed as soon as a
		// non-empty list arrives; the adapter is refreshed in both cases.
		if (artistList.size() == 0) {
			if (_viewNoItem == null) {
				_viewNoItem = AppUtils.createNoItem(MainActivity.getInstance(), MainActivity.getInstance().getString(R.string.no_artist_found));
				_contentView.addView(_viewNoItem);
			}
		}
		else {
			if (_viewNoItem != null) {
				_contentView.removeView(_viewNoItem);
				_viewNoItem = null;
			}
		}

		_artistList = artistList;
		_adapterArtist.setDataSource(_artistList);
		_adapterArtist.notifyDataSetChanged();
	}

	private void resetDataSource() {
		// Scrolls back to the top so a new result set isn't shown at the old offset.
		_listView.setSelectionFromTop(0, 0);
		
		if (_viewNoItem != null) {
			_contentView.removeView(_viewNoItem);
			_viewNoItem = null;
		}
		
		_artistList = new Vector<ArtistInfo>();
		_adapterArtist.setDataSource(_artistList);
		_adapterArtist.notifyDataSetChanged();
		
		_isLoading = false;
	}

	public void search(String query) {
		// A null or empty query, or a set loading flag, starts nothing.
		if (!AppUtils.isNullOrEmpty(query) && !_isLoading) {
			_isLoading = true;
			resetDataSource();
			
			_query = query;
			
			if (_httpGetFile != null) _httpGetFile.exit();
			// The template gets the URL-encoded query as its only format argument, so a space in
			// the query is sent as a plus sign.
			_httpGetFile = AppUtils.download(String.format(AppManager.getConfig().parseListArtistSearch.urlPart, URLEncoder.encode(_query)), downloadCompleted);				
			showBusyAnimation();
		}
	}
	
	private void search() {
		search(_query);
	}

	private void hideBusyAnimation() {
		AppUtils.hideBusyAnimation(_contentView, _busyView);
	}

	private void showBusyAnimation() {
		_busyView = AppUtils.showBusyAnimation(_contentView, _busyView);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		try {
			// A position past the current list makes elementAt throw, which the catch below only
			// logs.
			ArtistInfo artistInfo = _artistList.elementAt(position);
			if (artistInfo != null) {
				ArtistFragment artistFragment = ArtistFragment.newInstance(artistInfo, false);
				MainActivity.getInstance().launchFragment(artistFragment);
			}
		}
		catch (Throwable e) {
			e.printStackTrace();
		}
	}

	private void initReloadEvent() {
		_viewReload = MainActivity.getInstance().getLayoutInflater().inflate(R.layout.reload_view, null);
		_contentView.addView(_viewReload);

		// The view removes itself before searching again so it doesn't stay over the new results;
		// returning false leaves the touch unconsumed.
		_viewReload.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public final boolean onTouch(View view, MotionEvent e) {
				if (_viewReload != null) {
					_contentView.removeView(_viewReload);
					_viewReload = null;
				}
				
				search();
				return false;
		}});
	}
}
