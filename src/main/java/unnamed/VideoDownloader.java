/*
 * Downloads one DownloadItem's video in HTTP byte-range chunks into a temp file, on background
 * threads. startDownload moves a queued item to Started when fewer than MAXDOWNLOADING other items
 * are active. Without a stored URL, it loads a page in a WebView on the UI thread and injects a
 * script read from a file. That script reports the links through a JavaScript alert as JSON;
 * processVideoLinks picks one by quality and calls download. Each chunk response is appended and
 * triggers the next request; once the file is complete, it is renamed and the manager starts
 * another download. Failures schedule one retry 15 seconds later through countToResume.
 */
package unnamed;

import android.support.v4.app.Fragment;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.cytefen.freemusic.MainActivity;
import com.cytefen.freemusic.R;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.AppConstants.DownloadStatus;

public final class VideoDownloader {
	WebView _webView;
	WebView mWebScriptor;
	/**
	 * Set by exit; checked by the WebView callbacks and processVideoLinks.
	 */
	boolean mIsExited = false;
	/**
	 * Lets the script be injected once per showWebView, even if onPageFinished fires several
	 * times.
	 */
	boolean isPageFinished = false;
	private DownloadItem _downloadItem;
	/**
	 * Non-null only while a retry is pending, so repeated failures schedule just one retry.
	 */
	private Timer _timer;
	private TimerTask _task;

	public VideoDownloader(DownloadItem downloadItem) {
		_downloadItem = downloadItem;
	}
	
	public void startDownload() {
		new Thread() {
			public void run() {
				if (_downloadItem.downloadStatus == DownloadStatus.Queue) {
					
					// Counts other Started or Downloading items; the item itself is skipped by id,
					// so it never counts against its own slot.
					int downloadingCount = 0;
					for (DownloadItem item : AppManager.mDownloadSongList) {
						if (item.downloadStatus == DownloadStatus.Started || 
							item.downloadStatus == DownloadStatus.Downloading) {
							if (!_downloadItem.id.equals(item.id)) {
								downloadingCount++;
							}
						}
					}

					if (downloadingCount < AppConstants.MAXDOWNLOADING) {
						_downloadItem.downloadStatus = DownloadStatus.Started;
					}
					// The status is saved even when the item stays queued.
					com.google.android.gms.analytics.DownloadStore.saveDownloadSongInfo(_downloadItem);
					updateDownloadStatus();
				}
				
				if (_downloadItem.isDeleted) {
					return;
				}
				
				// An item still in Queue does nothing more here and waits to be started again.
				if (_downloadItem.downloadStatus == DownloadStatus.Started
						|| _downloadItem.downloadStatus == DownloadStatus.Downloading) {
					// With no stored URL, links are resolved in a WebView, which must be created
					// on the UI thread.
					if (AppUtils.isNullOrEmpty(_downloadItem.videoUrl)) {
						final String url = String.format(AppManager.getConfig().youtubeLink, _downloadItem.id);
						MainActivity.getInstance().runOnUiThread(new Runnable() {
							public void run() {
								showWebView(url);
							}
						});
					} else {
						download();
					}
				}
				updateDownloadStatus();
			}
		}.start();
	}
	
	private void showWebView(String url) {
		_webView = new WebView(MainActivity.getInstance());
		_webView.getSettings().setJavaScriptEnabled(true);
		// Reset so the new page gets the script injected once.
		isPageFinished = false;
		
		_webView.setWebViewClient(new WebViewClient() {
			public void onReceivedError(WebView view, int errorCode, String description,  String failingUrl) {
				cleanWebView();
				// After a load error, a retry follows unless exit was called; with an empty URL
				// the retry goes back through startDownload.
				if (!mIsExited) {
					countToResume();
					super.onReceivedError(view, errorCode, description, failingUrl);
				}
			}
			
			public void onPageFinished(WebView view, String url) {				
				if (MainActivity.getInstance() == null || _webView == null) return;
				if (mIsExited || isPageFinished) return;
				isPageFinished = true;
				String script = getJavaScriptCode();
				// A "javascript:" URL runs the file's script in the loaded page.
				_webView.loadUrl(script);
				_webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
				// The injected script hands the video links back through alert()
				WebChromeClient client = new WebChromeClient() {
				    @Override
				    public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
				    	// Any alert ends WebView use; a null message leads processVideoLinks to
				    	// the removal path.
				    	cleanWebView();
						if (message == null) {
							taskProcessVideoLinks(null);
							result.confirm();
						} else {
							taskProcessVideoLinks(message);							
							result.confirm();
						}
				        return true;
				    }
				};
				// Once the page finishes loading again, this client calls getVideoUrl(), which the
				// injected script must define, and its result arrives as the alert message.
				WebViewClient webViewClient = new WebViewClient() {
					public void onPageFinished(WebView view, String url) {
						_webView.loadUrl("javascript:alert(getVideoUrl());");
					}
				};
				_webView.setWebChromeClient(client);
				_webView.setWebViewClient(webViewClient);
			}
		});
		_webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		_webView.loadUrl(url);
	}

	final String getJavaScriptCode() {
		// The script text comes from a file in the app directory.
		String script = com.google.android.gms.internal.AppFiles.FileUtils.readFileAsString(AppConstants.DIRECTORY_APP, AppConstants.FILE_PARSE_VIDEO_CODE);
		script = "javascript:" + script;
		return script;
	}

	/**
	 * Swallows every exception, so a failure in the alert callback cannot propagate.
	 */
	public void taskProcessVideoLinks(String message) {
		try {
			processVideoLinks(message);
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
	
	public void processVideoLinks(String message)
			throws IllegalArgumentException, SecurityException, IllegalStateException, IOException {
		if (mIsExited) return;
		
		// A null or empty message means no links: the item is removed and the next download is
		// started.
		if (message == null) {
			removeUnavailableVideo();
			AppManager.startNewDownload();
		}
		else {
			mWebScriptor = null;
			if (message != null && message.length() != 0) {
				JSONArray videoInfos;
				try {
					videoInfos = new JSONArray(message);
					// Only the first URL seen for each quality is kept.
					Dictionary<String, String> availableVideos = new Hashtable<String, String>();
					for (int i = 0; i < videoInfos.length(); i++) {
						String key = ((JSONObject) videoInfos.get(i)).getString("quality");
						String value = ((JSONObject) videoInfos.get(i)).getString("url");
						if (availableVideos.get(key) == null) {
							availableVideos.put(key, value);
						}
					}
					// The preferred quality wins, else DEFAULT_QUALITY; with neither, videoUrl is
					// null and downloadData restarts link resolution.
					String quality = AppManager.getQuality();
					String videoUrl = null;
					if (availableVideos.get(quality) != null) {
						videoUrl = availableVideos.get(quality);
					}
					else {
						videoUrl = availableVideos.get(AppConstants.DEFAULT_QUALITY);
					}
					_downloadItem.videoUrl = videoUrl;
					this.download();
				} catch (Throwable e) {
					// Unparsable JSON schedules a retry 15 seconds later.
					countToResume();
					e.printStackTrace();
				}
			} else {
				removeUnavailableVideo();
				AppManager.startNewDownload();
			}
		}
	}

	private void removeUnavailableVideo() {
		AppUtils.showMessageToast(String.format(MainActivity.getInstance().getString(R.string.video_removed), _downloadItem.title));
		com.google.android.gms.common.api.UserPlaylists.Store.removeSongInOfflinePlaylist(_downloadItem.id);
		// The removed item is saved at 100% before the manager drops it.
		_downloadItem.percentage = 100;
		com.google.android.gms.analytics.DownloadStore.saveDownloadSongInfo(_downloadItem);
		AppManager.removeDownloadingSong(_downloadItem.id);
	}
	
	public void exit() {
		// Stops the WebView only; chunk requests already sent still complete.
		mIsExited = true;
		if (_webView != null) {
			_webView.stopLoading();
		}
	}
	
	private void updateDownloadStatus() {
		// Pushes id, percentage and status to every fragment implementing
		// DownloadProgressListener.
		List<Fragment> fragments = MainActivity.getInstance().getFragments();
		if (fragments == null) return;
		
		for(Fragment fragment : fragments){
			if (fragment instanceof DownloadProgressListener) {
				((DownloadProgressListener)fragment).updateProgress(
						_downloadItem.id, _downloadItem.percentage, _downloadItem.downloadStatus);
			}
		}
	}
	
	private void countToResume() {
		if (_timer == null) {
			_timer = new Timer();
			_task = new TimerTask() {
				public void run() {
					// Both fields are cleared before downloading, so a failure in that attempt can
					// schedule a new retry.
					if (_timer != null) {
						_timer.cancel();
						_timer = null;
					}
					if (_task != null) {
						_task.cancel();
						_task = null;
					}
					download();
				}
			};
			_timer.schedule(_task, 15 * 1000);
		}
	}
	
	private void download() {
		new Thread(new Runnable() {
			public void run() {
				downloadData();
		   }
		}).start();
	}
	
	private void downloadData() {
		if (_downloadItem.isDeleted) {
			return;
		}
		
		// Without a URL, the chain returns to startDownload to resolve links again.
		if (AppUtils.isNullOrEmpty(_downloadItem.videoUrl)) {
			this.startDownload();
		}
		else {
			try {
				// A size of 0 means unknown; a HEAD request sets it once, and a non-200 reply
				// leaves it at 0.
				if (_downloadItem.fileSize == 0) {
					HttpURLConnection connection = (HttpURLConnection) new URL(_downloadItem.videoUrl).openConnection();
					connection.setRequestMethod("HEAD");
					connection.connect();
					if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
						_downloadItem.fileSize = connection.getContentLength();
					} 
					connection.disconnect();
					com.google.android.gms.analytics.DownloadStore.saveDownloadSongInfo(_downloadItem);
				}
				
				List<NameValuePair> requestHeaders = new Vector<NameValuePair>();
				// Range ends are inclusive, so startRange 0 gives "bytes=0-102400" when
				// MAXRECEIVEBYTES is 102400.
				final String range = String.format("bytes=%s-%s", _downloadItem.startRange, _downloadItem.startRange + AppConstants.MAXRECEIVEBYTES);
				requestHeaders.add(new BasicNameValuePair("Range", range));
				new HttpRequestThread(_downloadItem.videoUrl, downloadMp4Completed, requestHeaders).start();	
			} catch (Throwable e) {
				this.countToResume();
				e.printStackTrace();
			}
		}
	}
	
	private ResultListener downloadMp4Completed = new ResultListener() {
		@Override
		public void returnResult(Object sender, ResultCode resultCode, final byte[] data) {
			// Chunks for a deleted item are discarded and the chain stops.
			if (_downloadItem.isDeleted) {
				return;
			}
			
			if (resultCode == ResultCode.Done) {
				try {
					String tmpFile = AppUtils.combinePaths(AppConstants.FOLDER_VIDEODATA, _downloadItem.id, AppConstants.VIDEOTEMP);
					// The value returned by the append becomes the next chunk's start offset.
					_downloadItem.startRange = com.google.android.gms.internal.AppFiles.FileUtils.appendDataToFile(data, data.length, AppConstants.DIRECTORY_APP, tmpFile);
					
					// If fileSize is 0 or negative (unknown), only a chunk shorter than the
					// 102401 bytes asked for is the last. Example: 204801 of 1000000 bytes gives 20%.
					if (_downloadItem.startRange < _downloadItem.fileSize || (_downloadItem.fileSize <= 0 && data.length > AppConstants.MAXRECEIVEBYTES)) {
						if (_downloadItem.fileSize > 0) {
							_downloadItem.percentage = (int) (_downloadItem.startRange * 100 / _downloadItem.fileSize);
						}
						updateDownloadStatus();
						// Each further chunk is requested on a new thread.
						download();
						
					}
					else {
						AppUtils.showMessageToast(String.format(MainActivity.getInstance().getString(R.string.song_downloaded), _downloadItem.title));
						
						tmpFile = AppUtils.combinePaths(AppConstants.FOLDER_VIDEODATA, _downloadItem.id, AppConstants.VIDEOTEMP);
						// A complete download is renamed from the temp name to the final file
						// name.
						String mp4File = AppUtils.combinePaths(AppConstants.FOLDER_VIDEODATA, _downloadItem.id, AppConstants.VIDEOFILE);
						com.google.android.gms.internal.AppFiles.FileUtils.rename(AppConstants.DIRECTORY_APP, tmpFile, mp4File);
						_downloadItem.percentage = 100;
						com.google.android.gms.analytics.DownloadStore.saveDownloadSongInfo(_downloadItem);
						updateDownloadStatus();
						
						AppManager.removeDownloadingSong(_downloadItem.id);
						AppManager.startNewDownload();
					}
				} 
				catch (Throwable e) {
					countToResume();
					e.printStackTrace();
				}
			}
			
			if (resultCode == ResultCode.OtherError ||
				resultCode == ResultCode.NetworkError) {
				// OtherError clears the URL so the retry resolves fresh links; NetworkError keeps
				// it and resumes at startRange.
				if (resultCode == ResultCode.OtherError) {
					_downloadItem.videoUrl = "";
				}
				countToResume();
			}
		}
	};
	
	private void cleanWebView() {
		try {
			if (_webView != null) {
				// Detaches both clients before destroying the view, so no further callback acts on
				// it; onPageFinished returns early once _webView is null.
				synchronized (_webView){
					_webView.getSettings().setJavaScriptEnabled(false);
					_webView.setWebChromeClient(null);
					_webView.setWebViewClient(null);
					_webView.clearCache(true);
					_webView.stopLoading();
					_webView.destroy();
					_webView = null;
				}
			}
		}
		catch (Throwable e) {
			e.printStackTrace();
		}
	}
}
