/*
 * Searches channels page by page and lists them, with a null entry at the end of the list standing
 * for a further page. Each page takes two requests: search or searchMore fetches a page of
 * channels plus the next page token, then loadChannelsInfo asks for those channels' details, and
 * only the details answer appends the page to the shown list. Every download started here is
 * stored in _httpGetFile, which lets both listeners drop answers from replaced requests. More
 * pages load when the list comes to rest on its last row or when that row is tapped; network
 * errors either show a reload view or flag the adapter.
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

import unnamed.AppUtils;
import unnamed.ChannelTabsFragment;
import unnamed.ChannelInfo;
import unnamed.ChannelLoadMoreAdapter;
import unnamed.AppManager;
import unnamed.HttpRequestThread;
import unnamed.ResultListener;
import unnamed.Pair;

public class SearchChannelTabView extends FrameLayout implements AbsListView.OnScrollListener, AdapterView.OnItemClickListener {
	private ViewGroup _contentView;
	View _viewNoItem; 
	ListView _listView; 
	private LoadingView _busyView;
	ChannelLoadMoreAdapter _adapterChannel;
	/**
	 * Empty for the first page and after a reset; an empty token also tells searchMore that no
	 * further page exists.
	 */
	private String _nextPageToken = "";
	private Vector<ChannelInfo> _channelList = new Vector<ChannelInfo>();
	/**
	 * Holds the page just fetched between the search answer and the details answer that fills it
	 * in.
	 */
	private Vector<ChannelInfo> _channelListSearching = new Vector<ChannelInfo>();
	private boolean _isLoading = false;
	// The pending request, stopped when a new query starts so that its answer isn't appended to the new one's.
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
							Pair<String, Vector<ChannelInfo>> parseData = YouTubeParser.getChannels(new String(data));

							// The parser returns the next page token as the key and the page's
							// channels as the value.
							_nextPageToken = parseData.getKey();
							_channelListSearching = parseData.getValue();

							// An empty page ends paging: the trailing null marker is dropped so no
							// load-more row remains, and the list is shown as it is.
							if (_channelListSearching.size() == 0) {
								if (_channelList.size() > 0 && _channelList.elementAt(_channelList.size() - 1) == null) {
									_channelList.remove(_channelList.size() - 1);
								}

								setDataSource(_channelList);
								hideBusyAnimation();

								_isLoading = false;
							}
							else{
								// A non-empty page isn't shown yet; the spinner and loading flag
								// stay set until the details answer arrives.
								loadChannelsInfo();	
							}

						}
						catch (Throwable e) {
							e.printStackTrace();
							hideBusyAnimation();

							_isLoading = false;
						}
					}

					// Every result code other than Done is handled as a network error here.
					if (resultType != ResultListener.ResultCode.Done) {
						try {
							AppUtils.showMessageToast(MainActivity.getInstance().getString(R.string.network_error));
							hideBusyAnimation();

							_isLoading = false;

							if (_channelList.size() == 0) {
								initReloadEvent();
							}
							else{
								// With channels already listed the adapter is flagged instead,
								// which also keeps onScrollStateChanged from paging until a tap on
								// the last row clears the flag.
								_adapterChannel.mIsNetworkError = true;
								_adapterChannel.notifyDataSetChanged();
							}
						}
						catch (Throwable e) {
							e.printStackTrace();
						}
					}
				}});

		}};

		private ResultListener downloadDetailsCompleted = new ResultListener() {
			@Override
			public final void returnResult(Object sender, ResultListener.ResultCode resultType, final byte[] data) {
				MainActivity.getInstance().runOnUiThread(new Runnable() {
					@Override
					public final void run() {
						// An answer to a request that a newer one replaced is dropped.
						if (sender != _httpGetFile) return;
						if (resultType == ResultListener.ResultCode.Done) {
							try {
								String rawDataString = new String(data);
								// Fills in the pending page's channels from the details reply
								// before they are appended.
								YouTubeParser.populateChannelsInfo(_channelListSearching, rawDataString);

								// For a list a,b,c,null and a new page d,e: the null is removed, d
								// and e are appended, and null is added back only if the token is
								// non-empty, giving a,b,c,d,e,null or a,b,c,d,e.
								if (_channelList.size() > 0 && _channelList.elementAt(_channelList.size() - 1) == null) {
									_channelList.remove(_channelList.size() - 1);
								}

								_channelList.addAll(_channelListSearching);

								if (!AppUtils.isNullOrEmpty(_nextPageToken)) {
									_channelList.add(null);
								}

								setDataSource(_channelList);
							}
							catch (Throwable e) {
								e.printStackTrace();
							}

							// Runs whether or not parsing failed, so a bad details reply still
							// stops the spinner and clears the flag.
							hideBusyAnimation();

							_isLoading = false;
						}

						if (resultType != ResultListener.ResultCode.Done) {
							try {
								AppUtils.showMessageToast(MainActivity.getInstance().getString(R.string.network_error));
								hideBusyAnimation();

								_isLoading = false;

								if (_channelList.size() == 0) {
									initReloadEvent();
								}
								else {
									_adapterChannel.mIsNetworkError = true;
									_adapterChannel.notifyDataSetChanged();
								}
							}
							catch (Throwable e) {
								e.printStackTrace();
							}
						}
					}});

			}};


			public SearchChannelTabView(Context context) {
				super(context);
				// _contentView has no initializer, so createView always runs here before its
				// result is added to this frame.
				if (_contentView == null) {
					createView();
				}

				addView(_contentView);
			}

			public void createView() {
				//generate UI
				_contentView = (ViewGroup)(MainActivity.getInstance().getLayoutInflater().inflate(R.layout.abc_container_view, null));
				_listView = new ListView(getContext());
				_adapterChannel = new ChannelLoadMoreAdapter(_channelList);
				_listView.setAdapter(_adapterChannel);
				_listView.setOnItemClickListener(this);
				// Paging is driven by onScrollStateChanged through this listener.
				_listView.setOnScrollListener(this);

				_contentView.addView(_listView);
			}

			public void setDataSource(Vector<ChannelInfo> listChannel) {
				if (listChannel.size() == 0) {
					if (_viewNoItem == null) {
						_viewNoItem = AppUtils.createNoItem(MainActivity.getInstance(), MainActivity.getInstance().getString(R.string.no_channel));
						_contentView.addView(_viewNoItem);
					}
				}
				else {
					if (_viewNoItem != null) {
						_contentView.removeView(_viewNoItem);
						_viewNoItem = null;
					}
				}

				// The given list becomes the one onItemClick reads and the listeners append to.
				_channelList = listChannel;
				_adapterChannel.setDataSource(_channelList);
				_adapterChannel.notifyDataSetChanged();
			}

			private void resetDataSource() {
							_listView.setSelectionFromTop(0, 0);

				if (_viewNoItem != null) {
					_contentView.removeView(_viewNoItem);
					_viewNoItem = null;
				}

				_channelList = new Vector<ChannelInfo>();
				_adapterChannel.setDataSource(_channelList);
				_adapterChannel.notifyDataSetChanged();

				// Clearing the token keeps searchMore from continuing the previous query's paging.
				_nextPageToken = "";

				_isLoading = false;
			}

			public void search(String keyword) {
				if (!AppUtils.isNullOrEmpty(keyword) && !_isLoading) {
					_isLoading = true;
					resetDataSource();
					_nextPageToken = "";
					_query = keyword;

					if (_httpGetFile != null) _httpGetFile.exit();
					// The template takes the encoded query and the page token, which is empty for
					// the first page.
					_httpGetFile = AppUtils.download(
							String.format(AppManager.getConfig().youtubeSearchChannelApi, AppUtils.encodeUrl(_query), _nextPageToken),
							downloadCompleted);				
					showBusyAnimation();
				}
			}

			private void search() {
				search(_query);
			}

			private void searchMore() {
				// without a next page token the request would fetch the first page again
				if (!_isLoading && !AppUtils.isNullOrEmpty(_nextPageToken)) {
					_isLoading = true;

					// No spinner is shown for later pages, and replacing _httpGetFile makes the
					// listeners drop any answer from the request it held.
					_httpGetFile = AppUtils.download(
							String.format(AppManager.getConfig().youtubeSearchChannelApi, AppUtils.encodeUrl(_query), _nextPageToken),
							downloadCompleted);				
				}
			}

			private void loadChannelsInfo() {
				// Joins the page's ids with commas, so ids a, b and c give a,b,c with no leading
				// comma.
				String ids = "";
				for (ChannelInfo channelInfo : _channelListSearching) {
					if (ids == "") {
						ids = channelInfo.id;
					}
					else {
						ids += "," + channelInfo.id;
					}
				}

				// Because _httpGetFile now points to this request, its answer passes the stale
				// check in downloadDetailsCompleted.
				_httpGetFile = AppUtils.download(String.format(AppManager.getConfig().youtubeSearchChannelDetailsApi, ids), downloadDetailsCompleted);				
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
					//load more
					if (position == _channelList.size() - 1 && _channelList.lastElement() == null) {
						if (_adapterChannel.mIsNetworkError) {
							_adapterChannel.mIsNetworkError = false;
							_adapterChannel.notifyDataSetChanged();
						}

						searchMore();
					}
					else {
						// Any other row opens the channel's tab fragment; a null entry opens
						// nothing.
						ChannelInfo channelInfo = _channelList.elementAt(position);
						if (channelInfo != null) {
							ChannelTabsFragment channelFragment = ChannelTabsFragment.newInstance(channelInfo);
							MainActivity.getInstance().launchFragment(channelFragment);
						}
					}
				}
				catch (Throwable e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,int totalItemCount) {}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
					// Paging starts only when scrolling stops with the adapter's last row visible
					// and something listed, and not while a network error is flagged, so a failed
					// page is retried only by a tap.
					if (_listView.getLastVisiblePosition() == _listView.getAdapter().getCount()-1 && _channelList.size() > 0) {
						if (!_adapterChannel.mIsNetworkError) {
							searchMore();
						}
					}
				}
			}

			private void initReloadEvent() {
				_viewReload = MainActivity.getInstance().getLayoutInflater().inflate(R.layout.reload_view, null);
				_contentView.addView(_viewReload);

				_viewReload.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public final boolean onTouch(View view, MotionEvent e) {
						// The view removes itself before searching again so it doesn't stay over
						// the new results; returning false leaves the touch unconsumed.
						if (_viewReload != null) {
							_contentView.removeView(_viewReload);
							_viewReload = null;
						}

						search();
						return false;
					}});
			}
}
