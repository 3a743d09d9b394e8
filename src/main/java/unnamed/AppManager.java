/*
 * Central static state for the app, holding lazily loaded settings and server config, house-ad and
 * rate-app prompts, the song popup menu, and the download queue. Most getters read a store once,
 * cache the result in a static field, and return the cache until a setter replaces it. House ads
 * rotate through a server-provided list on a one-second timer, each shown only while MainActivity
 * is the top activity. Downloads live in mDownloadSongList, which holds the items, and
 * mDownloadManagerList, which holds their running VideoDownloader objects. resumeDownloads
 * restores them once, and downloadSong, deleteSong and startNewDownload start further downloaders.
 */
package unnamed;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.format.DateUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.PopupMenu;

import com.google.android.gms.analytics.ConfigFiles;
import com.google.android.gms.dynamic.SettingsStore;
import com.cytefen.freemusic.MainActivity;
import com.cytefen.freemusic.R;
import com.cytefen.freemusic.main.AddVideoToPlaylistPopupView;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

public final class AppManager {
	private static TimerTask _task;
	private static Timer _timer;
	private static Nation _currentMusicNation;
	private static String _quality;
	private static String _qualityIFrame;
	private static ServerConfig _versionInfo;
	private static AppConfig _configInfo;
	private static long _lastModified;
	private static long _lastSendUrlToServer;
	private static long _lastSendUrlToServerForTesting;

	public static Track selectedVideoInfo;
	public static Vector<DownloadItem> mDownloadSongList = new Vector<DownloadItem>();
	public static Vector<VideoDownloader> mDownloadManagerList = new Vector<VideoDownloader>();
	/**
	 * Public counter that none of the code here reads or writes.
	 */
	public static int mNumOfRetryDownloadCode = 0;
	public static VideoQueue mPlayingListInfo;
	private static boolean _enableFloating;
	private static boolean _resumedDownloading;

	/**
	 * Loads the server version info on first call and caches it; setVersion overrides the cache.
	 */
	public static ServerConfig getVersion() {
		if (_versionInfo == null)
			_versionInfo = RemoteConfigManager.getVersionInfo();

		return _versionInfo;
	}

	public static void setVersion(ServerConfig versionInfo) {
		_versionInfo = versionInfo;
	}

	/**
	 * Reloads from ConfigFiles.Loader whenever the cached config is missing or has an empty
	 * version, so an incomplete config is retried on the next call.
	 */
	public static AppConfig getConfig() {
		if (_configInfo == null || AppUtils.isNullOrEmpty(_configInfo.version))
			_configInfo = ConfigFiles.Loader.getConfig();

		return _configInfo;
	}

	public static void setConfig(AppConfig config) {
		_configInfo = config;
	}

	/**
	 * Built once from the stored nation setting; with no setting it falls back to the name "United
	 * State" and the code "US".
	 */
	public static Nation getMusicNation() {
		if (_currentMusicNation == null) {
			SettingItem settingInfo = SettingsStore.getSettingInfo(AppConstants.NATION_SETTING);
			_currentMusicNation = new Nation();
			if (settingInfo == null) {
				_currentMusicNation.nationName = "United State"; //$NON-NLS-1$
				_currentMusicNation.nationCode = "US"; //$NON-NLS-1$
			} else {
				_currentMusicNation.nationName = settingInfo.name;
				_currentMusicNation.nationCode = settingInfo.value;
			}
		}

		return _currentMusicNation;
	}

	public static void setMusicNation(Nation nation) {
		_currentMusicNation = nation;
	}

	/**
	 * Set while a house-ad dialog is up and cleared by its cancel listener, so the timer never
	 * stacks a second dialog.
	 */
	static boolean _isHouseAdsOpening=false;

	/**
	 * Shows an ad at once, then creates a single shared Timer that retries every 1000 ms after a
	 * 1000 ms delay; later calls only make the immediate attempt.
	 */
	public static void doShowHouseAds() {
		showHouseAds();
		if (_timer==null){
			_timer = new Timer();
			_task = new TimerTask() {
				@Override
				public void run() {
					showHouseAds();
				}
			};
			_timer.schedule(_task, 1000,1000);
		}
	}

	/**
	 * Picks the next ad after the last one run that still has displays left, and only once
	 * rotateTime minutes have passed since the last run; for example, rotateTime 30 needs
	 * 1,800,000 ms. With no run history the first ad in the list is shown.
	 */
	private static void showHouseAds() {
		if (!isValidContext())
			return;
		try
		{
			if (_isHouseAdsOpening)
				return;

			AdAppInfo appInfoToShow = null;
			AdAppList houseAdsSetting = getHouseAdsSettingInfo();
			if (houseAdsSetting == null || houseAdsSetting.adsAppList.size() == 0)
				return;

			LastRunInfo lastRunInfo = com.google.android.gms.analytics.HouseAdsStore.getRunHouseAdsInfo();
			if (lastRunInfo != null){
				// get index of last run
				int lastIndex = getIndexByAppId(lastRunInfo.lastRunAppId, houseAdsSetting.adsAppList);

				// retrun if we can't run now
				if (new Date().getTime() - lastRunInfo.lastRunDate <  houseAdsSetting.rotateTime * 60 * 1000)
					return;

				// find the next ads that may still be shown
				for (int i = 0; i <= houseAdsSetting.adsAppList.size(); i++) {
					// Steps forward with wraparound: for 3 ads and a last index of 2, this becomes
					// 3 and wraps to 0. An unknown last app id gives -1, so the scan starts at 0.
					lastIndex += 1;
					if (lastIndex == houseAdsSetting.adsAppList.size())
						lastIndex = 0;

					AdAppInfo appInfo = houseAdsSetting.adsAppList.elementAt(lastIndex);

					int numOfDisplay = getNumberOfDisplay(appInfo.AppId, lastRunInfo);
					// DisplayNumber is stored as text; a non-numeric value throws and is swallowed
					// by the outer catch.
					if (numOfDisplay < Integer.parseInt(appInfo.DisplayNumber)) {
						appInfoToShow = appInfo;
						break;
					}
				}
			} else {
				// get current ads to show
				appInfoToShow = houseAdsSetting.adsAppList.elementAt(0);
			}

			if (appInfoToShow != null) {
				// The flag is raised and the run is saved before the UI thread builds the dialog,
				// so ticks that arrive in between return early.
				_isHouseAdsOpening = true;
				com.google.android.gms.analytics.HouseAdsStore.saveRunAdsInfo(appInfoToShow.AppId);

				final AdAppInfo infoToShow = appInfoToShow;
				MainActivity.getInstance().runOnUiThread(new Runnable() {
					public void run() {
						AlertDialog.Builder builder = new AlertDialog.Builder(
								MainActivity.getInstance(), AlertDialog.THEME_HOLO_LIGHT);
						builder.setTitle(infoToShow.MessageTitle);
						builder.setMessage(infoToShow.Message);
						builder.setPositiveButton(infoToShow.ShowButtonTitle,
								new Dialog.OnClickListener() {
									public void onClick(DialogInterface di, int id) {
										try {
											di.cancel();

											if (!AppUtils.isNullOrEmpty(infoToShow.AppURL)) {
												MainActivity.getInstance().startActivity(
														new Intent(Intent.ACTION_VIEW, Uri
																.parse(infoToShow.AppURL)));
											}
										} catch (Throwable e) {
											e.printStackTrace();
										}
									}
								});

						// Both buttons cancel the dialog, which runs the cancel listener and
						// clears the opening flag.
						builder.setNegativeButton("Cancel",
								new Dialog.OnClickListener() {
									public void onClick(DialogInterface di, int id) {
										di.cancel();
									}
								});

						builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface arg0) {
								_isHouseAdsOpening = false;
							}
						});

						builder.show();
					}
				});

			}
		} catch(Throwable e){
			e.printStackTrace();
		}
	}

	private static AdAppList _houseAdsSettingInfo;
	/**
	 * Cached after the first load, so later changes in the store are not picked up during this
	 * process.
	 */
	public static AdAppList getHouseAdsSettingInfo() {
		if (_houseAdsSettingInfo == null)
			_houseAdsSettingInfo = com.google.android.gms.analytics.HouseAdsStore.getHouseAdsSettingInfo();

		return _houseAdsSettingInfo;
	}

	/**
	 * Returns -1 when no ad matches the id.
	 */
	private static int getIndexByAppId(String lastRunAppId, Vector<AdAppInfo> adsAppList) {
		int index = -1;
		for (int i = 0; i < adsAppList.size(); i++) {
			AdAppInfo info = adsAppList.elementAt(i);
			if (info.AppId.equals(lastRunAppId)){
				index = i;
				break;
			}
		}
		return index;
	}

	/**
	 * Returns 0 for an app with no recorded entry; the stored count is parsed from the entry's
	 * value.
	 */
	private static int getNumberOfDisplay(String appId, LastRunInfo lastRunInfo) {
		int numOfDisplays = 0;

		for (int i = 0; i < lastRunInfo.appSettingList.size(); i++) {
			if (lastRunInfo.appSettingList.elementAt(i)
					.getName().equals(appId)) {
				numOfDisplays = Integer.parseInt(lastRunInfo.appSettingList
						.elementAt(i).getValue());
				break;
			}
		}

		return numOfDisplays;
	}

	/**
	 * Counts launches up to 7 and prompts on the 4th and 7th. After 7 the counter is no longer
	 * saved, so it stays at 7 and the method returns false from then on. Returns true only when a
	 * dialog was queued on the UI thread.
	 */
	public static boolean showRateAndReview() {
		boolean isShown = false;
		if (!isValidContext())
			return false;

		try {
			int numOfUses = getNumOfUses() + 1;
			if (numOfUses <= 7) {

				if (numOfUses == 4 || numOfUses == 7) {
					// Records a house-ads run with the same last app id, or an empty id when there
					// is none, just as showHouseAds does before its own dialog.
					LastRunInfo runHouseAdsInfo = com.google.android.gms.analytics.HouseAdsStore.getRunHouseAdsInfo();
					if (runHouseAdsInfo != null)
						com.google.android.gms.analytics.HouseAdsStore.saveRunAdsInfo(runHouseAdsInfo.lastRunAppId);
					else
						com.google.android.gms.analytics.HouseAdsStore.saveRunAdsInfo("");

					MainActivity.getInstance().runOnUiThread(
							new Runnable() {
								public void run() {
									AlertDialog.Builder builder = new AlertDialog.Builder(
											MainActivity.getInstance(), AlertDialog.THEME_HOLO_LIGHT);
									builder.setTitle(MainActivity.getInstance().getString(
											R.string.rate_app_title));
									builder.setMessage(MainActivity.getInstance().getString(
											R.string.rate_app_content));
									builder.setPositiveButton(
											"OK",
											new Dialog.OnClickListener() {
												public void onClick(DialogInterface di, int id) {
													try {
														di.cancel();

														AppUtils.showRateApp();
													} catch (Throwable e) {
														e.printStackTrace();
													}
												}
											});

									builder.setNegativeButton(
											"Cancel",
											new Dialog.OnClickListener() {
												public void onClick(DialogInterface di, int id) {
													di.cancel();
												}
											});

									builder.show();
								}
							});
					isShown = true;
				}

				saveNumOfUses(numOfUses);
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return isShown;
	}

	/**
	 * Any parse or store failure reads as 0 uses.
	 */
	public static int getNumOfUses() {
		try {
			int numOfUses = 0;
			SettingItem setting = SettingsStore.getSettingInfo(AppConstants.NUMUSESSETTING);
			if (setting != null) {
				numOfUses = Integer.parseInt(setting.value);
			}
			return numOfUses;
		} catch (Throwable e) {
			e.printStackTrace();
		}

		return 0;
	}

	/**
	 * The count is stored as text in both name and value.
	 */
	public static void saveNumOfUses(int numOfUses) {
		try {
			SettingItem setting = new SettingItem();
			setting.key = AppConstants.NUMUSESSETTING;
			setting.name = Integer.toString(numOfUses);
			setting.value = Integer.toString(numOfUses);
			SettingsStore.saveSettingInfo(setting);
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}


	/**
	 * True only when the top activity of the top running task is MainActivity; a null instance, an
	 * empty task list or any other exception gives false.
	 */
	public static boolean isValidContext() {
		boolean isValidClass = false;
		try {
			ActivityManager am = (ActivityManager) MainActivity.getInstance()
					.getSystemService(Context.ACTIVITY_SERVICE);
			ComponentName componentInfo = am.getRunningTasks(1).get(0).topActivity;

			isValidClass = componentInfo.getClassName().equals(
							MainActivity.class.getName());
		} catch (Throwable e) {
			e.printStackTrace();
		}

		return isValidClass;
	}

	/**
	 * The view's tag must be a Track. A failed cast leaves an empty, listener-less menu.
	 */
	public static PopupMenu showVideoMenu(final View view, AppConstants.ListType listType,final SongActionListener eventListener, boolean isVideoID) {
		PopupMenu menu = new PopupMenu(MainActivity.getInstance(), view);
		try {
			final Track videoInfo = (Track) view.getTag();

			if (listType == AppConstants.ListType.Playlist || listType == AppConstants.ListType.OfflinePlaylist) {
				menu.getMenuInflater().inflate(R.menu.row_row_playlist_song,
						menu.getMenu());
			} else {
				menu.getMenuInflater().inflate(R.menu.row_row_song,
						menu.getMenu());
				if(listType != AppConstants.ListType.History){
					menu.getMenu().removeItem(R.id.menu_item_remove);
				}
			}

			menu.show();

			// The download entry is only offered when the server version enables it.
			if (!AppManager.getVersion().becomeDL) {
				menu.getMenu().removeItem(R.id.menu_item_download_to_playlist);
			}
			// Watching externally needs both the caller's video-id flag and a non-empty id.
			if (!isVideoID || AppUtils.isNullOrEmpty(videoInfo.id))
				menu.getMenu().removeItem(R.id.menu_item_watch_on_youtube);

			// A track with a local file path is not offered for sharing.
			if (!AppUtils.isNullOrEmpty(videoInfo.filePath))
				menu.getMenu().removeItem(R.id.menu_item_share);

			menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
				public boolean onMenuItemClick(MenuItem item) {
					try {
						// Reads the tag again at click time, so the action uses whatever Track the
						// view holds then.
						Track videoInfo = (Track) view.getTag();
						if (item.getItemId() == R.id.menu_item_add_to_playlist) {
							AppManager.addVideoToPlaylist(videoInfo, AppConstants.SourceType.Online);
						} else if (item.getItemId() == R.id.menu_item_download_to_playlist) {
							AppManager.addVideoToPlaylist(videoInfo, AppConstants.SourceType.Offline);
						} else if (item.getItemId() == R.id.menu_item_add_to_favourites) {
							AppUtils.addVideoToFavourite(videoInfo);
						} else if (item.getItemId() == R.id.menu_item_share) {
							AppUtils.shareVideo(videoInfo);
						} else if (item.getItemId() == R.id.menu_item_remove) {
							if(eventListener!=null)
								eventListener.onEvent(videoInfo, SongActionListener.SongAction.REMOVE);
						} else if (item.getItemId() == R.id.menu_item_watch_on_youtube) {
							AppUtils.playWithYoutube(videoInfo.id);
						}
					} catch (Throwable e) {
						e.printStackTrace();
					}
					// Returning false leaves the click unconsumed.
					return false;
				}
			});
		} catch (Throwable e) {
			e.printStackTrace();
		}

		return menu;
	}

	/**
	 * Stores the track in selectedVideoInfo before building either UI. With the player maximized
	 * the chooser opens in a full-screen dialog, collapsing the player first when floating is
	 * enabled; otherwise it opens as a fragment.
	 */
	public static void addVideoToPlaylist(Track videoInfo, AppConstants.SourceType type) {
		selectedVideoInfo = videoInfo;
		if (MainActivity.getInstance().isPlayerOpeningMax()) {
			if (AppManager.getEnableFloating())
				MainActivity.getInstance().collapsePlayer();

			Dialog dialog = new Dialog(MainActivity.getInstance(), android.R.style.Theme_Light);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			AddVideoToPlaylistPopupView songOption = new AddVideoToPlaylistPopupView(MainActivity.getInstance(), dialog, type);
			dialog.setContentView(songOption);
			dialog.show();
		} else {
			AddToPlaylistFragment fragment = AddToPlaylistFragment.newInstance(type);
			MainActivity.getInstance().launchFragment(fragment);
		}
	}

	/**
	 * Minutes since the app directory's created date, with the date cached after the first read;
	 * integer division truncates, so 90,000 ms gives 1.
	 */
	public static long getStartedTime() {
		if (_lastModified == 0) {
			String localDir = AppConstants.DIRECTORY_APP.replace(getConfig().replaceFolderPath, ""); //$NON-NLS-1$
			_lastModified = com.google.android.gms.internal.AppFiles.FileUtils.getCreatedDate(localDir);
		}

		return (new Date().getTime() - _lastModified) / DateUtils.MINUTE_IN_MILLIS;
	}

	/**
	 * A nonzero in-memory value wins; otherwise the shared preference is read. The setter only
	 * updates memory, not the preference.
	 */
	public static long getLastSendUrlToServer() {
		if (_lastSendUrlToServer != 0)
			return _lastSendUrlToServer;

		return AppUtils.getSharedPrefLongValue(AppConstants.LASTSENDURLTOSERVER, 0L);
	}

	public static void setLastSendUrlToServer(long lastSendUrlToServer) {
		AppManager._lastSendUrlToServer = lastSendUrlToServer;
	}

	public static long getLastSendUrlToServerForTesting() {
		if (_lastSendUrlToServerForTesting != 0)
			return _lastSendUrlToServerForTesting;

		return AppUtils.getSharedPrefLongValue(AppConstants.LASTSENDURLTOSERVERFORTESTING, 0L);
	}

	public static void setLastSendUrlToServerForTesting(long lastSendUrlToServerForTesting) {
		AppManager._lastSendUrlToServerForTesting = lastSendUrlToServerForTesting;
	}

	/**
	 * Seeds the play counter from the play-history size only while the stored counter is 0.
	 */
	public static void initNumOfPlays() {
		try {
			int numOfPlays = AppUtils.getSharedPrefValue(AppConstants.NUMOFPLAYS, 0);
			if (numOfPlays == 0) {
				numOfPlays = com.google.android.gms.common.internal.PlayHistory.Store.getAll().size();
				AppUtils.increaseValue(AppConstants.NUMOFPLAYS, numOfPlays);
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	public static void increaseNumOfPlays() {
		AppUtils.increaseValue(AppConstants.NUMOFPLAYS, 1);
	}

	/**
	 * Read from settings once, with a default when unset; setQuality updates both the cache and
	 * the store.
	 */
	public static String getQuality() {
		if (_quality == null) {
			SettingItem settingInfo = SettingsStore.getSettingInfo(AppConstants.QUALITY_SETTING);
			if (settingInfo == null)
				_quality = AppConstants.DEFAULT_QUALITY;
			else
				_quality = settingInfo.value;
		}

		return _quality;
	}

	public static void setQuality(String quality) {
		_quality = quality;

		SettingItem setting = new SettingItem();
		setting.key = AppConstants.QUALITY_SETTING;
		setting.name = quality;
		setting.value = quality;
		SettingsStore.saveSettingInfo(setting);
	}

	public static String getQualityIFrame() {
		if (_qualityIFrame == null) {
			SettingItem settingInfo = SettingsStore.getSettingInfo(AppConstants.QUALITY_IFRAME_SETTING);
			if (settingInfo == null)
				_qualityIFrame = AppConstants.DEFAULT_IFRAME_QUALITY;
			else
				_qualityIFrame = settingInfo.value;
		}

		return _qualityIFrame;
	}

	public static void setQualityIFrame(String quality) {
		_qualityIFrame = quality;

		SettingItem setting = new SettingItem();
		setting.key = AppConstants.QUALITY_IFRAME_SETTING;
		setting.name = quality;
		setting.value = quality;
		SettingsStore.saveSettingInfo(setting);
	}

	/**
	 * Walks backwards so removals don't shift the items still to visit; every entry with the id is
	 * flagged deleted and removed.
	 */
	public static void removeDownloadingSong(String id) {
		for (int i = mDownloadSongList.size() - 1; i >= 0; i--) {
			DownloadItem songInfo = mDownloadSongList.elementAt(i);
			if (id.equals(songInfo.id)) {
				songInfo.isDeleted = true;
				mDownloadSongList.remove(songInfo);
			}
		}
	}

	/**
	 * Drops the track from the queue, deletes its temp file, video file and download log under the
	 * app directory, then starts the next queued item.
	 */
	public static void deleteSong(Track videoInfo) {
		removeDownloadingSong(videoInfo.id);
		String path = AppUtils.combinePaths(AppConstants.FOLDER_VIDEODATA, videoInfo.id, AppConstants.VIDEOTEMP);
		com.google.android.gms.internal.AppFiles.FileUtils.removeFile(AppConstants.DIRECTORY_APP, path);
		com.google.android.gms.internal.AppFiles.FileUtils.removeFile(AppConstants.DIRECTORY_APP, AppUtils.combinePaths(AppConstants.FOLDER_VIDEODATA, videoInfo.id, AppConstants.VIDEOFILE));
		String pathLog = AppUtils.combinePaths(AppConstants.FOLDER_VIDEODATA, videoInfo.id, AppConstants.FILE_DOWNLOAD);
		com.google.android.gms.internal.AppFiles.FileUtils.removeFile(AppConstants.DIRECTORY_APP, pathLog);
		startNewDownload();
	}

	/**
	 * Runs only once per process. It replaces the in-memory list with the stored one and restarts
	 * every Started or Downloading item. It then adds Queue items until the total reaches
	 * MAXDOWNLOADING, so 1 in-progress item with a limit of 2 adds one queued item. In-progress
	 * items are not capped: with 3 of them, all restart and none are added.
	 */
	public static void resumeDownloads() {
		try {
			if (!_resumedDownloading) {
				_resumedDownloading = true;
				mDownloadSongList = com.google.android.gms.analytics.DownloadStore.getDownloadSongInfos();
				AppUtils.sort(mDownloadSongList);

				Vector<DownloadItem> pendingDownload = new Vector<DownloadItem>();
				for (int i = 0; i < mDownloadSongList.size(); i++) {
					DownloadItem songInfo = mDownloadSongList.elementAt(i);
					if (songInfo.downloadStatus == AppConstants.DownloadStatus.Started
							|| songInfo.downloadStatus == AppConstants.DownloadStatus.Downloading)
						pendingDownload.add(songInfo);
				}

				// at most two downloads run at the same time
				int numOfDownloadingSong = pendingDownload.size();
				for (DownloadItem songInfo : mDownloadSongList) {
					if (numOfDownloadingSong >= AppConstants.MAXDOWNLOADING)
						break;

					if (songInfo.downloadStatus == AppConstants.DownloadStatus.Queue) {
						pendingDownload.add(songInfo);
						numOfDownloadingSong++;
					}
				}

				for (DownloadItem song : pendingDownload) {
					VideoDownloader videoDownloader = new VideoDownloader(song);
					videoDownloader.startDownload();
					mDownloadManagerList.add(videoDownloader);
				}
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/**
	 * Starts the first Queue item found from the tail. Because downloadSong inserts at the front,
	 * the tail holds the earliest additions.
	 */
	public static void startNewDownload() {
		Vector<DownloadItem> tempList = mDownloadSongList;
		for (int i = tempList.size() - 1; i >= 0; i--) {
			DownloadItem songInfo = tempList.elementAt(i);
			if (songInfo.downloadStatus == AppConstants.DownloadStatus.Queue) {
				VideoDownloader videoDownloader = new VideoDownloader(songInfo);
				videoDownloader.startDownload();
				mDownloadManagerList.add(videoDownloader);
				break;
			}
		}

	}

	/**
	 * Ignores ids already in the list. A new item goes to the front with Queue status and its
	 * downloader starts at once, whatever else is running.
	 */
	public static void downloadSong(Track videoInfo) {
		boolean isExisted = false;

		for (DownloadItem songInfo : mDownloadSongList) {
			if (videoInfo.id.equals(songInfo.id)) {
				isExisted = true;
				break;
			}

		}

		if (!isExisted) {
			DownloadItem songInfo = new DownloadItem();
			songInfo.id = videoInfo.id;
			songInfo.title = videoInfo.getTitle();
			songInfo.queueTime = (new Date()).getTime();
			songInfo.downloadStatus = AppConstants.DownloadStatus.Queue;
			VideoDownloader downloader = new VideoDownloader(songInfo);
			mDownloadSongList.insertElementAt(songInfo, 0);
			downloader.startDownload();
			mDownloadManagerList.add(downloader);
		}
	}

	/**
	 * A status already set on the Track is returned as is. Otherwise the list entry's
	 * percentage and status are copied onto it. Unknown ids report Queue.
	 */
	public static AppConstants.DownloadStatus getDownloadStatus(Track videoInfo) {
		if (videoInfo._downloadStatus != null) {
			return videoInfo._downloadStatus;
		}

		try {
			for (DownloadItem downloadItem : mDownloadSongList) {
				if (videoInfo.id.equals(downloadItem.id)) {
					videoInfo.setPercent(downloadItem.percentage, downloadItem.downloadStatus);
					return downloadItem.downloadStatus;
				}
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}

		return AppConstants.DownloadStatus.Queue;
	}

	public static boolean getEnableFloating() {
		return _enableFloating;
	}

	/**
	 * The shared preference overrides the server version's enableFloating default;
	 * getEnableFloating returns this cached value.
	 */
	public static void loadEnableFloating(){
		_enableFloating = AppUtils.getSharedPrefValue(AppConstants.ENABLE_FLOATING, AppManager.getVersion().enableFloating);
	}
}
