/*
 * Gathers the app's shared constants: file names for its XML and text stores, preference and
 * parameter keys, quality strings, server base addresses and small enums used across the package.
 * Almost every member is a compile-time constant. XML_FILE_FORMAT, DO_ACTION_HANDLER and
 * DIRECTORY_APP are mutable statics, and the last two start as null because nothing here assigns
 * them. Each %s in the format strings takes one String.format argument.
 */
package unnamed;

import android.os.Handler;

public final class AppConstants {
	
	public static final int MAXDOWNLOADING = 2;
	/**
	 * 100 * 1024 = 102400 bytes.
	 */
	public static final int MAXRECEIVEBYTES = 100 * 1024;

	public static final String FILE_CONFIG = "config.xml";
	public static final String FILE_PLAYLISTS = "playlists.xml";
	public static final String FILE_HISTORY = "history.xml";
	public static final String FILE_DOWNLOAD = "download.xml";
	public static final String FILE_VERSION = "version.xml";
	public static final String FILE_SETTINGS = "settings.xml";
	public static final String FILE_NATION = "nations.xml";

	/**
	 * Not final, unlike the other formats; filling it with "history" gives "history.xml", the same
	 * string as FILE_HISTORY.
	 */
	public static String XML_FILE_FORMAT = "%s.xml";
	public static final String ROTATETIME = "RotateTime";
	public static final String APPLICATIONPREF = "ApplicationPref";	
	public static final String TOTALTIME = "total_using_time"; 
	public static final String NUMUSESSETTING = "num_of_uses_setting";
	/**
	 * The two quality keys use different value forms: the plain setting uses bare heights such as
	 * DEFAULT_QUALITY "360", and the iframe one uses suffixed values such as
	 * DEFAULT_IFRAME_QUALITY "360p".
	 */
	public static final String QUALITY_SETTING = "quality_setting";
	public static final String QUALITY_IFRAME_SETTING = "quality_setting_iframe";
	public static final String RESUME_PLAYER = "resume_player";
	public static final String LOCK_ORIENTATION = "lock_orientation";
	public static final String COLLAPSE_PLAYER = "collapse_player";
	public static final String HIDEPLAYERHEADER = "hide_player_header";
	public static final String SHOWPLAYERHEADER = "show_player_header";
	public static final String UNLOCK_ORIENTATION = "unlock_orientation";
	public static final String AUDIO_SHUFFLE_TYPE = "audio_shuffle_type";
	public static final String AUDIO_REPEAT_TYPE = "audio_repeat_type";

	public static final String LASTSENDURLTOSERVER = "last_sent_url";
	public static final String LASTSENDURLTOSERVERFORTESTING = "last_sent_url_for_testing";
	public static final String LASTRUNSETTING = "last_run_setting";
	
	public static final String VIDEO_ID = "VideoId";
	public static final String FRAGMENT_ID_PARAM = "FragmentId";
	public static final String VIDEOINFOPARAM = "video_info";
	public static final String VIDEOLISTINFOPARAM = "video_list_info";
	public static final String PLAY_NEW_SONG = "play_new_song";
	
	/**
	 * Shared static handler that is null until some code assigns it, so readers have to allow for
	 * null.
	 */
	public static Handler DO_ACTION_HANDLER;
	
	public static final String VERSION = "Version";
	
	/**
	 * SETTING_VALUE and PROPVALUE are separate constants with the same string "value"; changing
	 * one leaves the other as it is.
	 */
	public static final String SETTING_NAME = "name";
	public static final String SETTING_VALUE = "value";
	
	public static final String NATION_SETTING = "nation_setting";
	
	public static final String SHOWADVANCEDFEATUREMSG = "msg_show_advanced_feature";
	public static final String SHOWADVANCEDFEATUREMSGONPLAYLIST= "msg_show_advanced_feature_on_playlist";
	
	public static final String DEFAULT_VERSION = "1";
	
	public static final String DEFAULT_QUALITY = "360";
	public static final String HD_QUALITY = "720";

	public static final String DEFAULT_IFRAME_QUALITY = "360p";
	/**
	 * Turns a bare height into the suffixed form: HD_QUALITY "720" gives "720p".
	 */
	public static final String DISPLAY_QUALITY_FORMAT = "%sp";
	
	
	public static final String VIDEOFILE = "video.mp4";
	public static final String VIDEOTEMP = "video.tmp";
	public final static String FOLDER_CACHED = "tmp";
	public final static String FILE_LYRICS_CODE = "lyrics_code.txt";
	public final static String FILE_PARSE_VIDEO_CODE = "parse_code.txt";
	public final static String FILE_ADS_CODE = "ads.html";
	public final static String FILE_CONDITION_CODE = "condition.html";
	public static final String FILE_HOUSEADSSETTING = "houseAdsSettings.xml";
	public static final String FILE_RUNHOUSEADSDATA = "runHouseAdsData.xml";

	public static final String FOLDER_VIDEODATA = "app_data";
	public static final String FILE_ARTISTS = "artists.txt";

	
	/**
	 * With DEFAULT_VERSION "1" this gives "GenreData_1", and ARTIST_BY_VERSION gives "Artist_1".
	 */
	public static final String CATEGORIES_MUSIC_BY_VERSION = "GenreData_%s";
	public static final String ARTIST_BY_VERSION = "Artist_%s";

	public static final String FILE_CATEGORY_MUSIC = "genres.xml";
	
	public static final String APPSNODE = "Apps";
	public static final String APPNODE = "App";
	public static final String VIDEO_NODE = "Video";
	
	public static final String ROOT_NODE = "Root";

	public static final String ADSAPPID = "ads_app_id";
	public static final String APPDESCRIPTOR = "AppDescriptor";
	public static final String PROPVALUE = "value";
	public static final String NUMOFPLAYS = "plays_num";
	
	public static final String SEARCHTYPEINFO = "search_type_info";
	
	public static final String GENRES = "genres";
	
	public static String DIRECTORY_APP;
	
	/**
	 * HOST_URL ends with a slash, so a file name can follow it directly; HOST_URL_PARSE_CODE does
	 * not, so a path appended to it needs its own separator.
	 */
	public static final String HOST_URL = "http://apps-host.example/android_apps/free_music_for_youtube/";
    public static final String HOST_URL_PARSE_CODE = "http://apps-host.example/android_apps/music_tube/v_2.1.0";

    public static final String MUSIC_DATA = "music";
    public static final String JSONDATA = "json_data";

    public static final String ENABLE_FLOATING = "enable_floating";
	public static final String ENABLE_SUGGESTIONS = "enable_suggestions";
	

	public static enum PlayerSourceType {Api, Iframe, Custom }
	public static enum HeaderStyle {None, Text, Nation, BackIcon }	
	/**
	 * Track turns Queue, Started and Cached into display text through toString, so renaming them
	 * changes what getDisplayDownloadStatus returns; Downloading is never used for that text.
	 */
	public static enum DownloadStatus {Queue, Started, Downloading, Cached } 
	public static enum ItemRank {Top, Normal }
	public static enum AdType {Startup, Smaato }
	public static enum ListType {Normal, Playlist, OfflinePlaylist, History }
	public static enum RepeatMode { RepeatAll, RepeatOne, Off } 
	public static enum ToggleState { On, Off } 
	public static enum SourceType { Offline, Online } 
	public static enum ShareAction { Share, AddToFavourite } 
	
}
