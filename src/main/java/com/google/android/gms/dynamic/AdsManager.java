/*
 * Holds static flags for the ad networks that the server config enables, plus the network to try
 * first. initFeatures sets them and the getters only read them. Before that call every flag is
 * false and the type is Startup.
 */
package com.google.android.gms.dynamic;

import unnamed.AppConstants;
import unnamed.AppUtils;
import unnamed.ServerConfig;

/**
 * The app's ads manager: which ad networks version.xml enables (bannerTypes, a comma-separated
 * list such as "admob,startapp,smaato" in order of preference, plus each network's ids).
 */
public final class AdsManager {
	private static boolean _admob;
	private static boolean _startup;
	private static boolean _smaato;
	private static AppConstants.AdType _adsType = AppConstants.AdType.Startup;

	public static void initFeatures(ServerConfig config) {
		try {
			// The list is lowercased and matched by substring, so "StartApp" counts as "start". A
			// network is enabled only if its ids are also set.
			String types = config.bannerTypes == null ? "" : config.bannerTypes.toLowerCase();
			int startup = types.indexOf("start");
			int smaato = types.indexOf("smaato");
			_admob = types.contains("admob") && !AppUtils.isNullOrEmpty(config.admobIntersitialAdUnitId);
			_startup = startup >= 0 && !AppUtils.isNullOrEmpty(config.startupID);
			_smaato = smaato >= 0 && config.smaatoPublisherIDIntersitial != 0 && config.smaatoAdSpaceIDIntersitial != 0;
			// The network listed first of StartApp and Smaato is tried first.
			_adsType = smaato >= 0 && (startup < 0 || smaato < startup) ? AppConstants.AdType.Smaato : AppConstants.AdType.Startup;
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	// StartApp is set up with the developer and app ids.
	public static void registerAds(String devID, String appID) {
		com.startapp.android.publish.StartAppAd.init(com.cytefen.freemusic.MainActivity.getInstance(), devID, appID);
	}

	public static AppConstants.AdType getAdsType() {
		return _adsType;
	}

	public static boolean containsAmdob() {
		return _admob;
	}

	public static boolean containsStartup() {
		return _startup;
	}

	public static boolean containsSmaato() {
		return _smaato;
	}
}
