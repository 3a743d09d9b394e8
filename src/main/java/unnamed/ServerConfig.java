/*
 * Plain holder of remote switches: data versions, ad ids and timings, player type and feature
 * flags. Version fields start at AppConstants.DEFAULT_VERSION, ad ids and text fields start as
 * empty strings, and numbers and flags without initializers start at 0 or false.
 * RemoteConfigManager.populate matches fields by name, so renaming a field changes which remote
 * value it receives.
 */
package unnamed;

// Feature, ads and data-version switches of version.xml; RemoteConfigManager.populate fills the fields by name.
public final class ServerConfig {

	public String signalVersion = AppConstants.DEFAULT_VERSION;
	public String lyricsCodeVersion = AppConstants.DEFAULT_VERSION;
	public String conditionCodeVersion = AppConstants.DEFAULT_VERSION;
	public String parseCodeVersion = AppConstants.DEFAULT_VERSION;
	public String adsCodeVersion = AppConstants.DEFAULT_VERSION;
	public String popupAdVersion = AppConstants.DEFAULT_VERSION;
	public String musicVersion = AppConstants.DEFAULT_VERSION;
	public String artistVersion = AppConstants.DEFAULT_VERSION;

	public String admobAdUnitId = "";
	public String admobIntersitialAdUnitId = "";
	public String bannerTypes = "";
	public String startupDevID = "";
	public String startupID = "";
	public String supportEmail = "";

	/** AppConstants.PlayerSourceType ordinal. */
	public int playerType = AppConstants.PlayerSourceType.Iframe.ordinal();
	/** Seconds between banner rotations. */
	public int rotateAdsTime = 60;
	/**
	 * Banner rotation defaults to 60 seconds, one minute.
	 */
	public int smaatoAdSpaceID;
	public int smaatoAdSpaceIDIntersitial;
	public int smaatoPublisherID;
	public int smaatoPublisherIDIntersitial;
	/** Milliseconds of use before the first and the next interstitial. */
	public long showAdsInRunningTime = 300000;
	/**
	 * By default the first interstitial waits 300000 ms, five minutes, and later ones 600000 ms,
	 * ten minutes.
	 */
	public long showAdsInRunningRepeatTime = 600000;

	/**
	 * Each feature flag defaults to false, so the feature stays off until it is set.
	 */
	public boolean showBannerAds;
	public boolean enableCustomAds;
	public boolean isCustomAdsValid;
	public boolean enableFullAds;
	public boolean enableFullTab;
	public boolean enableFloating;
	public boolean enableLyric;
	public boolean becomeBG;
	public boolean becomeDL;
	public boolean showIntersitialAdsWhenStart;

}
