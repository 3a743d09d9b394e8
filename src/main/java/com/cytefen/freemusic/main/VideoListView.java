/*
 * Shows a scrolling list of tracks fetched over HTTP in one of three modes picked by the
 * constructor: a text search, suggestions built from one track, or the videos of a channel. Each
 * page takes two requests. The first reply, handled by downloadCompleted, gives a raw track list
 * and a next-page token. A second request then fetches details for those ids, and
 * eventListenerDownloadVideosInfoCompleted appends the kept tracks to the list. _isLoading blocks
 * overlapping loads, and _httpGetFile holds the latest request so older replies are dropped. A
 * trailing null entry stands for a load-more row; scrolling to it or tapping it fetches the next
 * page.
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

import unnamed.AppManager;
import unnamed.AppUtils;
import unnamed.HttpRequestThread;
import unnamed.LoadMoreVideoAdapter;
import unnamed.Pair;
import unnamed.ResultListener;
import unnamed.Track;

public class VideoListView extends FrameLayout implements AbsListView.OnScrollListener {
	/**
	 * The list the adapter shows. It is replaced when a load starts over and appended to as pages
	 * arrive, and may end with a null load-more entry.
	 */
	private Vector<Track> _videoList = new Vector<Track>();
	/**
	 * Holds the raw page from the last first-step reply until the details request fills it in and
	 * merges it.
	 */
	private Vector<Track> _videoListLoading;
	private LoadMoreVideoAdapter _adapter;
	private ViewGroup _contentView;
	private String _query;
	/**
	 * Token sent with the next request. Empty means start from the first page; an empty token
	 * after a reply means no page is left, so searchMore does nothing.
	 */
	private String _nextPageToken = "";
	private String _channelId;
	private View _viewNoItem;
	/**
	 * Set while a request chain runs and cleared when it ends or fails. Loads started while it is
	 * true return at once.
	 */
	private boolean _isLoading = false;
	public boolean mIsSearched = false;
	private ListView _listView;
	/**
	 * The latest request; replies whose sender is any other object are ignored.
	 */
	private HttpRequestThread _httpGetFile;
	private View _viewReload;
	private Track _songInfo;
	private LoadingView _busyView;

	public VideoListView(Context context) {
		super(context);
		View view = createView();
		addView(view);
	}

	/**
	 * _songInfo must be set before loadSuggestions, which builds its query from it.
	 */
	public VideoListView(Context context, Track songInfo) {
		super(context);
		View view = createView();
		_songInfo = songInfo;
		addView(view);
		loadSuggestions();
	}

	/**
	 * Channel mode loads the first page at once, with the busy animation.
	 */
	public VideoListView(Context context, String channelId) {
		super(context);
		View view = createView();
		_channelId = channelId;
		addView(view);
		loadChannelVideos(true);
	}

	public void notifyDataSetChanged() {
		if (_adapter != null) {
			_adapter.notifyDataSetChanged();
		}
	}

	/**
	 * The adapter shares _videoList. A tap on a track plays it with the whole list as the queue. A
	 * tap on the null load-more row after a network error clears the error flag and retries the
	 * loader for the current mode.
	 */
	private View createView() {
		// init view
		_contentView = (ViewGroup) MainActivity.getInstance().getLayoutInflater().inflate(R.layout.abc_container_view, null);
		_listView = new ListView(MainActivity.getInstance());

		_adapter = new LoadMoreVideoAdapter(_videoList);
		_listView.setAdapter(_adapter);
		_listView.setOnScrollListener(this);
		_listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View view, int position, long arg3) {
				// The null check tells the load-more row apart from a real track at the last
				// position.
				if (position == _videoList.size() - 1 && _videoList.lastElement() == null) {
					// click loading view
					// reload
					if (_adapter.mIsNetworkError) {
						_adapter.mIsNetworkError = false;
						_adapter.notifyDataSetChanged();
						if (AppUtils.isNullOrEmpty(_channelId)) {
							searchMore();
						} else {
							if (_songInfo != null) {
								loadSuggestions();
							} else {
								loadChannelVideos(false);
							}
						}
					}

				} else {
					Track songInfo = _videoList.elementAt(position);
					MainActivity.getInstance().play(songInfo, _videoList, true);
				}

			}
		});

		_contentView.addView(_listView);
		return _contentView;
	}

	/**
	 * The no-item view appears only when loading has finished and the list is empty; any other
	 * call removes it. For example, search passes an empty list with loading true, so the
	 * placeholder does not show before results arrive.
	 */
	private void setDataSource(Vector<Track> dataSource, boolean loading) {
		if (loading == false && dataSource.size() <= 0) {
			if (_viewNoItem == null) {
				_viewNoItem = AppUtils.createNoItem(MainActivity.getInstance(), MainActivity.getInstance().getString(R.string.no_song_found));
				_contentView.addView(_viewNoItem);
			}
		} else {
			if (_viewNoItem != null) {
				_contentView.removeView(_viewNoItem);
				_viewNoItem = null;
			}
		}

		_videoList = dataSource;
		_adapter.setDataSource(_videoList);
	}

	/**
	 * Scrolls to the top and clears the list and page token, so the next channel request starts
	 * from the first page.
	 */
	private void resetDataSource() {
		// reset scroll bar
		_listView.setSelectionFromTop(0, 0);
		if (_viewNoItem != null) {
			_contentView.removeView(_viewNoItem);
		}
		_videoList = new Vector<Track>();
		_adapter.setDataSource(_videoList);
		_nextPageToken = "";
	}

	/**
	 * A null or empty query is ignored. Otherwise the list and token are cleared and the running
	 * request is told to exit before the new one starts.
	 */
	public void search(String query) {
		if (AppUtils.isNullOrEmpty(query)) {
			return;
		}
		_query = query;
		_videoList = new Vector<Track>();
		setDataSource(_videoList, true);
		_nextPageToken = "";
		cancelAllRequests();
		_isLoading = true;
		searchData();
	}

	private void search() {
		search(_query);
	}

	/**
	 * Fetches the next page for the current query; does nothing while a load runs or when no token
	 * is left.
	 */
	public void searchMore() {
		if (_isLoading || AppUtils.isNullOrEmpty(_nextPageToken)) {
			return;
		}
		_isLoading = true;
		searchData();
	}

	private void searchData() {
		// The configured URL template takes the encoded query first and the page token second.
		String url = String.format(AppManager.getConfig().youtubeSearchApiUrl, AppUtils.encodeUrl(_query), _nextPageToken);
		_httpGetFile = new HttpRequestThread(url, downloadCompleted);
		_httpGetFile.start();
		// The busy animation covers only the first page; later pages load behind the load-more
		// row.
		if (_videoList.size() == 0) {
			showBusyAnimation();
		}
	}

	public void loadSuggestions() {
		if (_isLoading) {
			return;
		}
		// The query is artist and title joined by one space, e.g. "Artist Title".
		_query = _songInfo.artist + " " + _songInfo.iTunesTitle;
		_videoList = new Vector<Track>();
		setDataSource(_videoList, true);
		_nextPageToken = "";
		cancelAllRequests();
		_isLoading = true;
		searchData();
	}

	/**
	 * Runs on the UI thread and serves both search and channel listings. After parsing the token
	 * and raw list, it either ends the load for an empty page or starts the details request, and
	 * _isLoading stays set until that request finishes.
	 */
	ResultListener downloadCompleted = new ResultListener() {
		@Override
		public void returnResult(Object sender, final ResultListener.ResultCode resultType, final byte[] data) {
			MainActivity.getInstance().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// An answer to a request that a newer one replaced is dropped.
					if (sender != _httpGetFile) return;
					if (resultType == ResultListener.ResultCode.Done) {
						try {
							String json = new String(data);
							Pair<String, Vector<Track>> pair = YouTubeParser.getVideoListInfo(json);
							_videoListLoading = pair.getValue();
							_nextPageToken = pair.getKey();
							// An empty page ends paging: the trailing load-more row, if present,
							// is dropped so the list ends on its last track.
							if (_videoListLoading.size() == 0) {
								if (_videoList.size() > 0 && _videoList.elementAt(_videoList.size() - 1) == null) {
									_videoList.remove(_videoList.size() - 1);
								}
								setDataSource(_videoList, false);
								hideBusyAnimation();
								_isLoading = false;
							} else {
								loadVideosInfo();
							}
						} catch (Throwable e) {
							e.printStackTrace();
							hideBusyAnimation();
							_isLoading = false;
						}
					}
					// handle network error
					if (resultType == ResultListener.ResultCode.NetworkError) {
						try {
							AppUtils.showMessageToast(MainActivity.getInstance().getString(R.string.network_error));
							hideBusyAnimation();
							_isLoading = false;
							// With nothing shown, a full reload view is added. With tracks already
							// listed, the load-more row switches to its error state instead, and a
							// tap on it retries.
							if (_videoList.size() == 0) {
								initReloadEvent();
							} else {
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
	 * Fills in the details of the tracks held in _videoListLoading, then appends only those that
	 * YouTubeParser.getAvailableVideos returns.
	 */
	ResultListener eventListenerDownloadVideosInfoCompleted = new ResultListener() {
		@Override
		public void returnResult(Object sender, final ResultListener.ResultCode resultType, final byte[] data) {
			MainActivity.getInstance().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// An answer to a request that a newer one replaced is dropped.
					if (sender != _httpGetFile) return;
					if (resultType == ResultListener.ResultCode.Done) {
						try {
							String json = new String(data);
							YouTubeParser.populateVideosInfo(_videoListLoading, json);
							// The old load-more row is removed before appending so that it stays
							// last.
							if (_videoList.size() > 0 && _videoList.elementAt(_videoList.size() - 1) == null) {
								_videoList.remove(_videoList.size() - 1);
							}
							_videoList.addAll(YouTubeParser.getAvailableVideos(_videoListLoading));
							// A new load-more row is added only while another page exists and not
							// in suggestion mode, so suggestions show a single page.
							if (!AppUtils.isNullOrEmpty(_nextPageToken) && _songInfo == null) {
								_videoList.add(null);
							}
							setDataSource(_videoList, false);
						} catch (Throwable e) {
							e.printStackTrace();
						}
						// The busy state ends whether or not parsing succeeded.
						hideBusyAnimation();
						_isLoading = false;
					}
					// handle network error
					if (resultType == ResultListener.ResultCode.NetworkError) {
						try {
							AppUtils.showMessageToast(MainActivity.getInstance().getString(R.string.network_error));
							hideBusyAnimation();
							_isLoading = false;
							if (_videoList.size() == 0) {
								initReloadEvent();
							} else {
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
	 * Joins the page's ids with commas, e.g. ids a, b and c give "a,b,c", so one details request
	 * covers the whole page.
	 */
	private void loadVideosInfo() {
		String ids = "";
		for (Track songInfo : _videoListLoading) {
			if (ids == "") {
				ids = songInfo.id;
			} else {
				ids += "," + songInfo.id;
			}
		}
		String url = String.format(AppManager.getConfig().youtubeSearchApiDetailsUrl, ids);
		_httpGetFile = new HttpRequestThread(url, eventListenerDownloadVideosInfoCompleted);
		_httpGetFile.start();
	}

	/**
	 * Asks the current request thread to exit; replies that still arrive are filtered by the
	 * sender check.
	 */
	private void cancelAllRequests() {
		if (_httpGetFile != null) {
			_httpGetFile.exit();
		}
	}

	/**
	 * Uses the same two-step reply handling as search. isReset true starts over from the first
	 * page with the busy animation; false continues from _nextPageToken.
	 */
	public void loadChannelVideos(boolean isReset) {
		if (_isLoading) {
			return;
		}
		_isLoading = true;
		if (isReset) {
			resetDataSource();
			showBusyAnimation();
		}
		_httpGetFile = AppUtils.download(String.format(AppManager.getConfig().youtubeGetVideosInChannelApiUrl, _channelId, _nextPageToken), downloadCompleted);
	}

	/**
	 * The first touch removes the overlay and restarts the load for the current mode. Returning
	 * false leaves the touch unconsumed.
	 */
	private void initReloadEvent() {
		_viewReload = MainActivity.getInstance().getLayoutInflater().inflate(R.layout.reload_view, null);
		_contentView.addView(_viewReload);
		_viewReload.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {
				if (_viewReload != null) {
					_contentView.removeView(_viewReload);
					_viewReload = null;
				}
				if (AppUtils.isNullOrEmpty(_channelId)) {
					search();
				} else {
					if (_songInfo != null) {
						loadSuggestions();
					} else {
						loadChannelVideos(true);
					}
				}
				return false;
			}
		});
	}

	private void hideBusyAnimation() {
		AppUtils.hideBusyAnimation(_contentView, _busyView);
	}

	private void showBusyAnimation() {
		_busyView = AppUtils.showBusyAnimation(_contentView, _busyView);
	}

	@Override
	public void onScroll(AbsListView arg0, int arg1, int arg2, int arg3) {
	}

	/**
	 * Loads more only when scrolling stops with the last adapter row visible, that row is the null
	 * load-more entry, and it is not showing a network error.
	 */
	@Override
	public void onScrollStateChanged(AbsListView absListView, int scrollState) {
		// Detect scroll to the bottom
		if (scrollState == SCROLL_STATE_IDLE && (_listView.getLastVisiblePosition() == _listView.getAdapter().getCount() - 1) && _videoList.size() > 0
				&& _videoList.elementAt(_videoList.size() - 1) == null && !_adapter.mIsNetworkError) {
			if (AppUtils.isNullOrEmpty(_channelId)) {
				searchMore();
			} else {
				if (_songInfo != null) {
					loadSuggestions();
				} else {
					loadChannelVideos(false);
				}
			}
		}
	}
}
