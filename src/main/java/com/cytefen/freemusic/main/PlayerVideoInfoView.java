/*
 * Shows details for one video: channel information for its author and a paged list of related
 * videos, loaded one request after another. loadData fetches the channel details, and that
 * callback calls loadRelatedVideos. It gets a page of related ids and passes them to
 * loadVideosInfo, whose callback appends the full video details to _videoList. _isLoading blocks a
 * second load while this chain runs, and _request lets each callback drop answers to superseded
 * downloads. Scrolling to the trailing marker row loads the next page, and a failed load shows a
 * retry row or a reload view. Tapping a video plays it through MainActivity.
 */
package com.cytefen.freemusic.main;

import android.content.Context;
import android.view.LayoutInflater;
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

import unnamed.AppManager;
import unnamed.AppUtils;
import unnamed.ChannelInfo;
import unnamed.Pair;
import unnamed.ResultListener;
import unnamed.Track;
import unnamed.VideoDetailAdapter;

public class PlayerVideoInfoView extends FrameLayout
	implements AbsListView.OnScrollListener, AdapterView.OnItemClickListener {

	public Track _videoInfo;
	// A trailing null entry marks that more related videos can be loaded
	private Vector<Track> _videoList;
	/**
	 * The page of related videos from the last list request; loadVideosInfo fills in their details
	 * before they join _videoList.
	 */
	private Vector<Track> _videoListSearching;
	VideoDetailAdapter _adapterVideoInfo;
	ListView _listView;
	
	private LoadingView _busyView;
	private ViewGroup layoutContainer;
	private View _viewReload;
	/**
	 * The page token for the next related-videos request; empty asks for the first page, and an
	 * empty or null value after a load means there are no more pages.
	 */
	private String _nextPageToken = "";
	/**
	 * Set from the start of a load chain until its last callback ends it; loadData and
	 * loadRelatedVideos return early while it is set.
	 */
	private boolean _isLoading;
	/** The download whose answer is awaited; answers to older ones, e.g. of the previous video, are dropped. */
	private Object _request;
	
	public PlayerVideoInfoView(Context context, Track videoInfo) {
		super(context);
		_videoInfo = videoInfo;
		
		_listView = new ListView(MainActivity.getInstance());
		_videoList = new Vector<Track>();
		_adapterVideoInfo = new VideoDetailAdapter(_videoInfo, _videoList);
		_listView.setAdapter(_adapterVideoInfo);
		_listView.setSmoothScrollbarEnabled(false);
		_listView.setOnScrollListener(this);
        _listView.setOnItemClickListener(this);
        
        layoutContainer = (ViewGroup)MainActivity.getInstance().getLayoutInflater().inflate(R.layout.abc_container_view, null);
		layoutContainer.addView(_listView);
		loadData();
        
		addView(layoutContainer);
	}
	
	public void loadData(){
		if(_isLoading)
			return;
		_isLoading = true;
		_nextPageToken = "";
		loadChannelDetails();
		showBusyAnimation();
	}

	/**
	 * Switches the view to another video. It removes any reload view, clears the loading flag and
	 * _request so answers still pending for the old video are ignored, and gives the adapter a new
	 * empty list; with autoload the load chain restarts.
	 */
	public void resetData(Track videoInfo, boolean autoload){
		try {
			_listView.setVisibility(View.VISIBLE);		
			if(_viewReload != null){
				layoutContainer.removeView(_viewReload);
				_viewReload = null;
			}
			_isLoading = false;
			_request = null;
			_videoInfo = videoInfo;
			_nextPageToken = "";
			_videoList = new Vector<Track>();
			if(_adapterVideoInfo != null){
				_adapterVideoInfo.mIsNetworkError = false;
				_adapterVideoInfo.setDataSource(_videoInfo, _videoList);
				if(autoload)
					loadData();
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Loads the next page only when scrolling stops with the last adapter row visible and
		// _videoList still ending with the null marker; after a network error the user retries by
		// tapping that row instead.
		if(scrollState == SCROLL_STATE_IDLE && 
				_listView.getLastVisiblePosition() == _listView.getAdapter().getCount()-1 && _videoList.size() > 0 && _videoList.lastElement() == null)
		{
			if(!_adapterVideoInfo.mIsNetworkError)
				loadRelatedVideos();
		}
	} 
	
	@Override 
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) { }
	
	private void hideBusyAnimation(){
		AppUtils.hideBusyAnimation(layoutContainer, _busyView); 
	}
	
	private void showBusyAnimation(){                      
		_busyView = AppUtils.showBusyAnimation(layoutContainer, _busyView);
    }
	
	private void loadChannelDetails(){ 
		// The configured URL template is filled with the author's id.
		String url = String.format(AppManager.getConfig().getChannelsDetailsApiUrl,_videoInfo.authorId);
		_request = AppUtils.download(url, downloadDetailsCompleted);
	}
	
	private ResultListener downloadDetailsCompleted = new ResultListener(){

		public final void returnResult(final Object id, final ResultCode resultType,
				final byte[] data) {
			
			// Moves handling to the UI thread before the adapter and views are touched.
			MainActivity.getInstance().runOnUiThread(new Runnable() {
				public final void run() {
					if(id != _request)
						return;
					if(resultType == ResultCode.Done){
						try {
							String json = new String(data);
							Vector<ChannelInfo> channels = YouTubeParser.populateChannelsInfo(json);
							// Only the first channel returned is shown; a failed parse still goes
							// on to the related videos.
							if(channels.size() > 0){
								ChannelInfo chInfo = channels.elementAt(0);
								_adapterVideoInfo.setDataSource(chInfo);
							}
						} catch (Throwable e) {
							e.printStackTrace();
						}
						
						// Cleared first because loadRelatedVideos returns at once while _isLoading
						// is set; the busy view stays up through the next requests.
						_isLoading = false;
						loadRelatedVideos();
					}
					else {
						// Other non-Done results only end the load and hide the busy view. A
						// network error also swaps the list for the reload view.
						_isLoading = false;
						if(resultType == ResultCode.NetworkError){ 
							try {
								AppUtils.showMessageToast(AppUtils.getString(R.string.network_error));
								initReloadEvent();
							} catch (Throwable e) {
								e.printStackTrace();
							}
						} 
						hideBusyAnimation();
					}
				}
			});
		}
	};
	
	public void loadRelatedVideos(){
		if(_isLoading)
			return;
		_isLoading = true;
		// Fills the template with the video id and the page token; the token is empty for the
		// first page.
		String url = String.format(AppManager.getConfig().getRelatedOfVideoApiUrl, _videoInfo.id, _nextPageToken);
		_request = AppUtils.download(url, new ResultListener() {
			public final void returnResult(final Object id, final ResultCode resultType,
					final byte[] data) {
				MainActivity.getInstance().runOnUiThread(new Runnable() {
					public final void run() {
						if(id != _request)
							return;
						if(resultType == ResultCode.Done){
							try {
								String json = new String(data); 
								Pair<String, Vector<Track>> info = YouTubeParser.getVideoListInfo(json);
								_videoListSearching = info.getValue();
								_nextPageToken = info.getKey();
								// An empty page ends the paging: dropping the trailing null stops
								// scroll-triggered loads.
								if(_videoListSearching.size() == 0){
									if(_videoList.size() > 0 && _videoList.get(_videoList.size()-1) == null)
										_videoList.remove(_videoList.size()-1);
									_adapterVideoInfo.setDataSource(_videoList);
									hideBusyAnimation();
								}
								else {
									// Still loading: the details callback clears _isLoading
									loadVideosInfo();
									return;
								}
							} catch (Throwable e) {
								e.printStackTrace();
							}
							_isLoading = false;
						}
						// Any non-Done result lands here. If nothing is shown yet, the list is
						// swapped for the reload view; otherwise the adapter is flagged so the
						// marker row can be tapped to retry.
						if(resultType != ResultCode.Done) {
							try {
								AppUtils.showMessageToast(MainActivity.getInstance().getString(R.string.network_error));
								hideBusyAnimation();
								_isLoading = false;
								if(_videoList.size() == 0)
									initReloadEvent();
								else{
									_adapterVideoInfo.mIsNetworkError = true;
									_adapterVideoInfo.notifyDataSetChanged();
								}	
							} catch (Throwable e) {
								e.printStackTrace();
							}
						}
					}
				});
			}
		});
	}
	
	private void loadVideosInfo(){
		// Joins the page's ids with commas for one details request, e.g. ids a, b and c give
		// a,b,c.
		String ids = "";
		for (Track videoInfo : _videoListSearching) {
			if(ids == "")
				ids = videoInfo.id;
			else
				ids += "," + videoInfo.id;
		}
		String url = String.format(AppManager.getConfig().youtubeSearchApiDetailsUrl, ids);
		_request = AppUtils.download(url, downloadVideoDetailsCompleted);
	}
	
	ResultListener downloadVideoDetailsCompleted = new ResultListener() 
	{
		public final void returnResult(final Object id, final ResultCode resultType, final byte[] data) {
			MainActivity.getInstance().runOnUiThread(new Runnable() {
				@Override
				public final void run() {  
					if(id != _request)
						return;
					if(resultType == ResultCode.Done){
						try {
							String json = new String(data);
							YouTubeParser.populateVideosInfo(_videoListSearching, json);
							// The marker is removed before appending and re-added only when a next
							// page token exists, so it stays last; e.g. [v1, v2, null] plus v3 and
							// v4 with a token gives [v1, v2, v3, v4, null].
							if(_videoList.size() > 0 && _videoList.elementAt(_videoList.size()-1) == null)
								_videoList.remove(_videoList.size() - 1);
							// Appends only the tracks that getAvailableVideos returns from the
							// page.
							_videoList.addAll(YouTubeParser.getAvailableVideos(_videoListSearching));
							if(!AppUtils.isNullOrEmpty(_nextPageToken)) 
								_videoList.add(null);
							_adapterVideoInfo.setDataSource(_videoList);
						} catch (Throwable e) {
							e.printStackTrace();
						}

						hideBusyAnimation();
						_isLoading = false;
					}
					if(resultType != ResultCode.Done){
						try {
							AppUtils.showMessageToast(MainActivity.getInstance().getString(R.string.network_error));
							hideBusyAnimation();
							_isLoading = false;
							if(_videoList.size() == 0)
								initReloadEvent();
							else{
								_adapterVideoInfo.mIsNetworkError = true;
								_adapterVideoInfo.notifyDataSetChanged();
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
	 * Hides the list and shows a fresh reload view in its place, replacing any earlier one;
	 * touching it restarts the whole load for the same video.
	 */
	private void initReloadEvent(){
		try {
			LayoutInflater inflater = MainActivity.getInstance().getLayoutInflater();
			if(_viewReload != null)
				layoutContainer.removeView(_viewReload);
			_listView.setVisibility(View.GONE);
			_viewReload = inflater.inflate(R.layout.reload_view, null);
			layoutContainer.addView(_viewReload);
			_viewReload.setOnTouchListener(new OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					resetData(_videoInfo, true);	
					return false;
				}
			});
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long rowId) {
		// The code maps position-2 to the list index. The marker at index size-1 therefore sits at
		// position size+1, where i equals size. E.g. with five entries ending in null, position 6
		// is the marker and position 2 plays the first video.
		int i = position-1;
		try {
			if(i == _videoList.size() && _videoList.lastElement() == null){
				// The marker row acts only after a network error, when a tap clears the flag and
				// retries the page; otherwise the tap does nothing.
				if(_adapterVideoInfo.mIsNetworkError){
					_adapterVideoInfo.mIsNetworkError = false;
					_adapterVideoInfo.notifyDataSetChanged();
					loadRelatedVideos();
				}
			}
			else{
				int j = position-2;
				MainActivity.getInstance().play(_videoList.elementAt(j), _videoList, false);
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
}
