/*
 * Plain holder of remote settings: URL templates for video, music and lyrics services, ParseRule
 * objects that describe how music feeds are read, and layout numbers. Fields with initializers
 * hold those values until something assigns them. The rest start as null, 0 or false, and each
 * ParseRule stays null until it is set. Nothing here validates values, so, for example, a width of
 * zero is stored as given.
 */
package unnamed;

// The app's remote configuration (config.xml): API URL templates, feed parse rules and layout numbers.
public final class AppConfig {

	public String version;

	public String youtubeSearchApiUrl;
	public String youtubeSearchApiDetailsUrl;
	public String youtubeGetVideosInChannelApiUrl;
	public String getRelatedOfVideoApiUrl;
	public String youtubeVideosInPlaylistApi;
	public String youtubeSearchPlaylistApi;
	public String youtubePlaylistsInChannelApi;
	public String youtubeSearchPlaylistDetailsApi;
	public String youtubeSearchChannelApi;
	public String youtubeSearchChannelDetailsApi;
	public String getChannelsDetailsApiUrl;
	public String youtubeSuggestQuery;
	public String youtubeLink;
	public String youtubeDeveloperKey;

	public String songSearchUrl;
	public String lookupAlbumsOfArtist;
	public String lookupSongsOfArtist;
	public String lookupSongsOfAlbum;
	public String lookupSongsOfAlbumByCountry;
	public String lookupTopSongsOfArtist;
	public String searchSpotifyArtists;
	public String getRelatedSpotifyArtists;
	public ParseRule parseListAlbumInTop;
	public ParseRule parseListAlbumSearch;
	public ParseRule parseListArtistSearch;
	public ParseRule parseListSongInAlbum;
	public ParseRule parseListSongInTop;
	public ParseRule parseSpotifyArtistList;

	public String searchLyrics;
	public boolean enableLyricsJS;
	public String confirmAgeUrl;
	public String loggedInUrl;
	public String captcha;
	public String captchaConfirmedUrl;
	public String sendAdsUrlApiToServer;
	/** Milliseconds. */
	public long playerTimeOut = 30000;

	public String dimensionType = "dip";
	public int miniplayerWidth = 213;
	public int miniplayerHeight = 120;
	/** Must be positive: AppUtils.getArtistWidth/getAlbumWidth loop until the column fits. */
	public int maxArtistWidthNew = 150;
	public int maxAlbumWidthNew = 150;
	public String inviteSubject;
	public String inviteContent;
	public String advancedFeatureMsg;
	public String replaceFolderPath;
	public String samsungDeviceName = "samsung|17";
	/**
	 * Kept as text and parsed elsewhere; the default "[]" is an empty bracketed list.
	 */
	public String artistNamePairReplacements = "[]";

}
