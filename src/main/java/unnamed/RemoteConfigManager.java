package unnamed;

import com.google.android.gms.analytics.ConfigFiles;
import com.google.android.gms.dynamic.AdsManager;
import com.google.android.gms.internal.AppFiles.FileUtils;
import com.cytefen.freemusic.MainActivity;
import com.cytefen.freemusic.R;

import java.lang.reflect.Field;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public final class RemoteConfigManager {
	private static boolean _isSignalDownloaded = false;
	private static boolean _isAdsCodeDownloaded = false;
	private static boolean _isParseCodeDownloaded = false;
	private static boolean _isConditionCodeDownloaded = false;
	private static boolean _isLyricsCodeDownloaded = false;

	public static synchronized void processUpdateVersion(final String html) {
		String tmpPath = AppUtils.combinePaths(AppConstants.FOLDER_CACHED, AppConstants.FILE_VERSION);
		FileUtils.saveFile(html.getBytes(), AppConstants.DIRECTORY_APP, tmpPath);
		final ServerConfig newVersionInfo = getVersionInfo(html);
		
		if (newVersionInfo != null) {
			final ServerConfig oldVersionInfo = AppManager.getVersion();
			
			if (!newVersionInfo.signalVersion.equals(oldVersionInfo.signalVersion)) {
				String configUrl = AppUtils.buildUrlNoCache(AppUtils.combinePaths("http://updates.example/android_apps/free_music_for_youtube/", AppConstants.FILE_CONFIG));
				_isSignalDownloaded = false;
				AppUtils.download(configUrl, downloadConfigCompleted);
			} else {
				_isSignalDownloaded = true;
			}
			
			downloadAdsCode(oldVersionInfo, newVersionInfo, true);
			
			if (!newVersionInfo.lyricsCodeVersion.equals(oldVersionInfo.lyricsCodeVersion)) {
				String lyricsCodeUrl = AppUtils.buildUrlNoCache(AppUtils.combinePaths("http://updates.example/android_apps/free_music_for_youtube/", AppConstants.FILE_LYRICS_CODE));
				_isLyricsCodeDownloaded = false;
				AppUtils.download(lyricsCodeUrl, downloadLyricsCodeCompleted);
			} else {
				_isLyricsCodeDownloaded = true;
			}
			
			if (!newVersionInfo.conditionCodeVersion.equals(oldVersionInfo.conditionCodeVersion)) {
				String conditionCodeUrl = AppUtils.buildUrlNoCache(AppUtils.combinePaths("http://updates.example/android_apps/free_music_for_youtube/", AppConstants.FILE_CONDITION_CODE));
				_isConditionCodeDownloaded = false;
				AppUtils.download(conditionCodeUrl, downloadConditionCodeCompleted);
			} else {
				_isConditionCodeDownloaded = true;
			}
			
			downloadParseCode(oldVersionInfo, newVersionInfo, true);
			
			if (!newVersionInfo.popupAdVersion.equals(oldVersionInfo.popupAdVersion)) {
				String url = AppUtils.combinePaths("http://updates.example/android_apps/free_music_for_youtube/", AppConstants.FILE_HOUSEADSSETTING);
				AppUtils.download(url, downloadHouseAdsCompleted);
			} else {
				AppManager.doShowHouseAds();
			}
			
			MainActivity.getInstance().runOnUiThread(new Runnable() {
				public void run() {
					try {
						final String oldAdmobID = oldVersionInfo.admobIntersitialAdUnitId;
						final String newAdmobID = newVersionInfo.admobIntersitialAdUnitId;
						
						if (!oldAdmobID.equals(newAdmobID)) {
							MainActivity.getInstance().registerAdmobAdsId(newAdmobID);
						}
						
						if (oldVersionInfo.smaatoAdSpaceIDIntersitial != newVersionInfo.smaatoAdSpaceIDIntersitial) {
							MainActivity.getInstance().registerSmaatoAdsId(newVersionInfo.smaatoPublisherIDIntersitial, newVersionInfo.smaatoAdSpaceIDIntersitial);
						}
						
						if (!oldVersionInfo.startupID.equals(newVersionInfo.startupID)) {
							MainActivity.getInstance().registerStartappAdsID(newVersionInfo.startupDevID, newVersionInfo.startupID);
						}
						
						final int oldAdsSmaatoID   = oldVersionInfo.smaatoAdSpaceID;
						final String oldAdsAdmobID = oldVersionInfo.admobAdUnitId;
						final String oldAdsTypes   = oldVersionInfo.bannerTypes;
						final int newAdsSmaatoID   = newVersionInfo.smaatoAdSpaceID;
						final String newAdsAdmobID = newVersionInfo.admobAdUnitId;
						final String newAdsTypes   = newVersionInfo.bannerTypes;
						
						if ((oldAdsSmaatoID != newAdsSmaatoID) || 
							!oldAdsAdmobID.equals(newAdsAdmobID) || 
							!oldAdsTypes.equals(newAdsTypes) || 
							(oldVersionInfo.showBannerAds != newVersionInfo.showBannerAds)) {
							MainActivity.getInstance().registerBannerAdsId(newVersionInfo.showBannerAds,
																			 newVersionInfo.admobAdUnitId,
																			 newVersionInfo.smaatoPublisherID,
																			 newVersionInfo.smaatoAdSpaceID,
																			 newVersionInfo.bannerTypes,
																			 newVersionInfo.enableCustomAds);
						}
						
						if (oldVersionInfo.enableCustomAds != newVersionInfo.enableCustomAds) {
							MainActivity.getInstance().checkCustomAdsCondition(newVersionInfo.enableCustomAds);
						}
					} catch (Throwable ex) {
						ex.printStackTrace();
					}
				}
			});
			
			boolean oldEnableFullTab = AppManager.getVersion().enableFullTab;
			AppManager.setVersion(newVersionInfo);

			if (oldEnableFullTab != AppManager.getVersion().enableFullTab) {
				MainActivity.getInstance().runOnUiThread(new Runnable() {
					public void run() {
						MainActivity.getInstance().initView();
					}
				});
			}
			
			MainActivity.getInstance().runOnUiThread(new Runnable() {
				public void run() {
					MainActivity.getInstance().refreshMusicData();
					MainActivity.getInstance().refreshArtistData();
				}
			});
			
			updateNewVersion();
		}
	}
	
	private static ResultListener downloadConfigOnlyCompleted = new ResultListener() {
		@Override
		public void returnResult(Object oSender, ResultCode result, byte[] data) {
			try {
				if (result == ResultCode.Done) {
					AppConfig appConfig = ConfigFiles.Loader.getConfig(new String(data));
					
					if (appConfig != null) {
						FileUtils.saveFile(data, AppConstants.DIRECTORY_APP, AppConstants.FILE_CONFIG);
						AppManager.setConfig(appConfig);
					}
				}
			} catch (Throwable ex) {
				ex.printStackTrace();
			}
		}
		
	};
	
	private static ResultListener downloadConfigCompleted = new ResultListener() {
		@Override
		public void returnResult(Object oSender, ResultCode result, byte[] aData) {
			try {
				if (result == ResultCode.Done) {
					AppConfig appConfig = ConfigFiles.Loader.getConfig(new String(aData));
					
					if (appConfig != null) {
						FileUtils.saveFile(aData, AppConstants.DIRECTORY_APP, AppConstants.FILE_CONFIG);
						_isSignalDownloaded = true;
						AppManager.setConfig(appConfig);
						RemoteConfigManager.updateNewVersion();
					}
				}
				
				if (result == ResultCode.NetworkError) {
					AppUtils.showMessageToast(MainActivity.getInstance().getString(R.string.network_error));
				}
			} catch (Throwable ex) {
				ex.printStackTrace();
			}
		}
	};
	
	private static ResultListener downloadAdsCodeCompleted = new ResultListener() {
		public void returnResult(Object oSender, ResultCode result, byte[] data) {
			if (result == ResultCode.Done) {
				try {
					if (!AppUtils.isNullOrEmpty(new String(data))) {
						FileUtils.saveFile(data, AppConstants.DIRECTORY_APP, AppConstants.FILE_ADS_CODE);
						_isAdsCodeDownloaded = true;
						RemoteConfigManager.updateNewVersion();
					}
				} catch (Throwable ex) {
					ex.printStackTrace();
				}
			}
			
			if (result != ResultCode.Done) {
				AppUtils.showMessageToast(MainActivity.getInstance().getString(R.string.network_error));
			}
		}
	};

	private static ResultListener downloadAdsCodeCompletedWhileUsing = new ResultListener() {
		public void returnResult(Object oSender, ResultCode result, byte[] data) {
			if (result == ResultCode.Done) {
				try {
					if (!AppUtils.isNullOrEmpty(new String(data))) {
						FileUtils.saveFile(data, AppConstants.DIRECTORY_APP, AppConstants.FILE_ADS_CODE);
					}
				} catch (Throwable ex) {
					ex.printStackTrace();
				}
			}
			
			if (result != ResultCode.Done) {
				AppUtils.showMessageToast(MainActivity.getInstance().getString(R.string.network_error));
			}
		}
	};
	
	private static ResultListener downloadLyricsCodeCompleted = new ResultListener() {
		public void returnResult(Object oSender, ResultCode result, byte[] data) {
			if (result == ResultCode.Done) {
				try {
					if (!AppUtils.isNullOrEmpty(new String(data))) {
						FileUtils.saveFile(data, AppConstants.DIRECTORY_APP, AppConstants.FILE_LYRICS_CODE);
						_isLyricsCodeDownloaded = true;
						RemoteConfigManager.updateNewVersion();
					}
				} catch (Throwable ex) {
					ex.printStackTrace();
				}
			}
			
			if (result != ResultCode.Done) {
				AppUtils.showMessageToast(MainActivity.getInstance().getString(R.string.network_error));
			}
		}
	};
	
	private static ResultListener downloadConditionCodeCompleted = new ResultListener() {
		public void returnResult(Object oSender, ResultCode result, byte[] data) {
			if (result == ResultCode.Done) {
				try {
					if (!AppUtils.isNullOrEmpty(new String(data))) {
						FileUtils.saveFile(data, AppConstants.DIRECTORY_APP, AppConstants.FILE_CONDITION_CODE);
						_isConditionCodeDownloaded = true;
						RemoteConfigManager.updateNewVersion();
					}
				} catch (Throwable ex) {
					ex.printStackTrace();
				}
			}
			
			if (result != ResultCode.Done) {
				AppUtils.showMessageToast(MainActivity.getInstance().getString(R.string.network_error));
			}
		}
	};
	
	public static void downloadParseCode(ServerConfig oldServerConfig, ServerConfig newServerConfig, boolean waitingDownload) {
		try {
			final String fileName = AppConstants.FILE_PARSE_VIDEO_CODE;
			boolean isExisted = FileUtils.isFileExist(AppConstants.DIRECTORY_APP, fileName);
			
			if (newServerConfig.playerType != AppConstants.PlayerSourceType.Custom.ordinal() && 
					oldServerConfig.playerType != AppConstants.PlayerSourceType.Custom.ordinal() && !isExisted) {
				_isParseCodeDownloaded = true;
				return;
			}
			
			boolean needDownload = false;
			
			if (!isExisted) {
				if (!newServerConfig.parseCodeVersion.equals(AppConstants.DEFAULT_VERSION) || !newServerConfig.parseCodeVersion.equals(oldServerConfig.parseCodeVersion)) {
					needDownload = true;
				}
			} else if (!newServerConfig.parseCodeVersion.equals(oldServerConfig.parseCodeVersion)) {
				needDownload = true;
			}
			
			if (waitingDownload) {
				if (needDownload) {
					String url = AppUtils.buildUrlNoCache(AppUtils.combinePaths("http://updates.example/android_apps/music_tube/v_2.1.0", fileName));
					_isParseCodeDownloaded = false;
					AppUtils.download(url, downloadParseCodeCompleted);
				} else {
					_isParseCodeDownloaded = true;
				}
			} else {
				if (needDownload) {
					String url = AppUtils.buildUrlNoCache(AppUtils.combinePaths("http://updates.example/android_apps/music_tube/v_2.1.0", fileName));
					AppUtils.download(url, downloadParseCodeCompletedWhileUsing);
				}
			}
		} catch (Throwable ex) {
			ex.printStackTrace();
		}
	}
	
	public static void downloadAdsCode(ServerConfig oldServerConfig, ServerConfig newServerConfig, boolean waitingDownload) {
		try {
			final String fileName = AppConstants.FILE_ADS_CODE;
			boolean isExisted = FileUtils.isFileExist(AppConstants.DIRECTORY_APP, fileName);
			
			if (!newServerConfig.isCustomAdsValid && 
				!oldServerConfig.isCustomAdsValid && 
				!isExisted) {
				_isAdsCodeDownloaded = true;
				return;
			}
			
			boolean needDownload = false;
			
			if (!isExisted) {
				if (!newServerConfig.adsCodeVersion.equals(AppConstants.DEFAULT_VERSION) || !newServerConfig.adsCodeVersion.equals(oldServerConfig.adsCodeVersion)) {
					needDownload = true;
				}
			} else if (!newServerConfig.adsCodeVersion.equals(oldServerConfig.adsCodeVersion)) {
				needDownload = true;
			}
			
			if (waitingDownload) {
				if (needDownload) {
					String url = AppUtils.buildUrlNoCache(AppUtils.combinePaths("http://updates.example/android_apps/free_music_for_youtube/", fileName));
					_isAdsCodeDownloaded = false;
					AppUtils.download(url, downloadAdsCodeCompleted);
				} else {
					_isAdsCodeDownloaded = true;
				}
			} else {
				if (needDownload) {
					String url = AppUtils.buildUrlNoCache(AppUtils.combinePaths("http://updates.example/android_apps/free_music_for_youtube/", fileName));
					AppUtils.download(url, downloadAdsCodeCompletedWhileUsing);
				}
			}
		} catch (Throwable ex) {
			ex.printStackTrace();
		}
	}
	
	private static ResultListener downloadParseCodeCompleted = new ResultListener() {
		public void returnResult(Object oSender, ResultCode result, byte[] data) {
			if (result == ResultCode.Done) {
				try {
					if (!AppUtils.isNullOrEmpty(new String(data))) {
						FileUtils.saveFile(data, AppConstants.DIRECTORY_APP, AppConstants.FILE_PARSE_VIDEO_CODE);
						_isParseCodeDownloaded = true;
						RemoteConfigManager.updateNewVersion();
					}
				} catch (Throwable ex) {
					ex.printStackTrace();
				}
			}
			
			if (result != ResultCode.Done) {
				AppUtils.showMessageToast(MainActivity.getInstance().getString(R.string.network_error));
			}
		}
	};
	
	private static ResultListener downloadParseCodeCompletedWhileUsing = new ResultListener() {
		public void returnResult(Object oSender, ResultCode result, byte[] data) {
			if (result == ResultCode.Done) {
				try {
					if (!AppUtils.isNullOrEmpty(new String(data))) {
						FileUtils.saveFile(data, AppConstants.DIRECTORY_APP, AppConstants.FILE_PARSE_VIDEO_CODE);
					}
				} catch (Throwable ex) {
					ex.printStackTrace();
				}
			}
			
			if (result != ResultCode.Done) {
				AppUtils.showMessageToast(MainActivity.getInstance().getString(R.string.network_error));
			}
		}
	};
	
	private static ResultListener downloadHouseAdsCompleted = new ResultListener() {
		@Override
		public void returnResult(Object oSender, ResultCode result, byte[] aData) {
			if (result == ResultCode.Done) {
				try {
					FileUtils.saveFile(aData, AppConstants.DIRECTORY_APP, AppConstants.FILE_HOUSEADSSETTING);
					AppManager.doShowHouseAds();
				} catch (Throwable ex) {
					ex.printStackTrace();
				}
			}
			
			if (result != ResultCode.Done) {
				AppUtils.showMessageToast(MainActivity.getInstance().getString(R.string.network_error));
				AppManager.doShowHouseAds();
			}
		}
	};
	
	// Commits the temporary version file once every part has been downloaded
	private static synchronized void updateNewVersion() {
		final String tmpPath = AppUtils.combinePaths(AppConstants.FOLDER_CACHED, AppConstants.FILE_VERSION);
			
		if (_isSignalDownloaded && _isLyricsCodeDownloaded && _isAdsCodeDownloaded && _isParseCodeDownloaded && _isConditionCodeDownloaded) {
			FileUtils.rename(AppConstants.DIRECTORY_APP, tmpPath, AppConstants.FILE_VERSION);
		}
	}
	
	public static void downloadConfigFile() {
		String url = AppUtils.buildUrlNoCache(AppUtils.combinePaths("http://updates.example/android_apps/free_music_for_youtube/", AppConstants.FILE_CONFIG));
		AppUtils.download(url, downloadConfigOnlyCompleted);
	}
	
	public static ServerConfig getVersionInfo() {
		String data = FileUtils.readFileAsString(AppConstants.DIRECTORY_APP, AppConstants.FILE_VERSION);
		
		if (!AppUtils.isNullOrEmpty(data)) {
			return getVersionInfo(data);
		} else {
			ServerConfig serverConfig = new ServerConfig();
			AdsManager.initFeatures(serverConfig);
			return serverConfig;
		}
	}
	
	public static ServerConfig getVersionInfo(String content) {
		try {
			Document doc = AppUtils.parseDocument(content);
			
			if (doc != null) {
				return populate(new ServerConfig(), doc.getDocumentElement());
			}
		} catch (Throwable ex) {
			ex.printStackTrace();
		}

		return null;
	}
	
	// Fills each declared field from the "value" attribute of the element with the same name
	private static ServerConfig populate(ServerConfig obj, Element element) {
		try {
			Class<? extends Object> clazz = obj.getClass();
			Class<?> type;
			Object value;
			
			for (Field field : clazz.getDeclaredFields()) {
				String itemName = field.getName();
				type = field.getType();
				NodeList list = element.getElementsByTagName(itemName);
				
				if (list.getLength() > 0) {
					try {
						String data = ((Element)list.item(0)).getAttribute(AppConstants.PROPVALUE);
						value = AppUtils.toObject(type, data);
						field.set(obj, value);
					} catch (Throwable ex) {
						ex.printStackTrace();
					}
				}
			}
			
			AdsManager.initFeatures(obj);
		} catch (Throwable ex) {	
			obj = null;
		}
		
		return obj;
	}
	
	public static String getVersion(String fileID) {
		String data = FileUtils.readFileAsString(AppConstants.DIRECTORY_APP, fileID);
		
		if (!AppUtils.isNullOrEmpty(data)) {
			return getVersionByContent(data);
		} else {
			return "";
		}
	}

	public static String getVersionByContent(String content) {
		try {
			Document doc = AppUtils.parseDocument(content);
			
			if (doc != null) {
				NodeList list = doc.getElementsByTagName(AppConstants.VERSION);
				
				if (list.getLength() > 0) {
					return ((Element)list.item(0)).getAttribute(AppConstants.PROPVALUE);
				}
			}
		} catch (Throwable ex) {
			ex.printStackTrace();
		}

		return AppConstants.DEFAULT_VERSION;
	}
}
