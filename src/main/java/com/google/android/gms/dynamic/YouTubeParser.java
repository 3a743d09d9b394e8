/*
 * Parses YouTube Data API answers in two steps. List calls give a page of bare ids plus the next
 * page token. Detail calls, keyed by id through byId, then fill titles, channels, counts,
 * thumbnails and durations into those same objects. items, token and byId read the items array and
 * nextPageToken, each returning empty results on invalid JSON. getAvailableVideos finally drops
 * tracks for which no details came back.
 */
package com.google.android.gms.dynamic;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.AppUtils;
import unnamed.ChannelInfo;
import unnamed.Pair;
import unnamed.Playlist;
import unnamed.Track;

// YouTube-Data-API-style JSON: id pages (search, channel videos, related, playlist items) with nextPageToken, and the details of videos, playlists and channels.
public final class YouTubeParser {

	/** A search page: key = next page token ("" on the last page), value = tracks holding only their id. */
	public static Pair<String, Vector<Track>> getVideoListInfo(String json) {
		return getVideos(json, false);
	}

	/** A playlistItems page: tracks with their video id and playlistItemId. */
	public static Pair<String, Vector<Track>> getVideosInPlaylist(String json) {
		return getVideos(json, true);
	}

	/** Fills the tracks of list from a videos details answer; ids it does not return keep an empty title. */
	public static void populateVideosInfo(Vector<Track> list, String json) {
		Map<String, JSONObject> details = byId(json);
		for (Track track : list) {
			// Tracks are matched through the map, so the order of the answer and any extra items
			// do not matter; repeated ids in list all get the same details.
			JSONObject item = details.get(track.id);
			if (item == null) continue;
			JSONObject snippet = item.optJSONObject("snippet");
			JSONObject stats = item.optJSONObject("statistics");
			if (snippet != null) {
				track.title = snippet.optString("title");
				track.publishedDate = snippet.optString("publishedAt");
				track.authorId = snippet.optString("channelId");
				track.authorName = snippet.optString("channelTitle");
				track.thumbnailUrl = thumb(snippet);
			}
			if (stats != null) {
				// optLong and optInt give 0 for a missing count and convert numbers sent as text,
				// such as "1500".
				track.totalView = stats.optLong("viewCount");
				track.numLikes = stats.optInt("likeCount");
				track.numDislikes = stats.optInt("dislikeCount");
			}
			JSONObject content = item.optJSONObject("contentDetails");
			// duration is reset to 0 when contentDetails is absent, while snippet and statistics
			// fields keep their earlier values when their block is absent.
			track.duration = content == null ? 0 : seconds(content.optString("duration"));
		}
	}

	/** Copies the video found for a song (src) into the song (dst), keeping the song's own fields. */
	public static void populateVideoInfo(Track dst, Track src) {
		dst.id = src.id;
		dst.title = src.title;
		dst.publishedDate = src.publishedDate;
		dst.authorId = src.authorId;
		dst.authorName = src.authorName;
		dst.totalView = src.totalView;
		dst.numLikes = src.numLikes;
		dst.numDislikes = src.numDislikes;
		dst.duration = src.duration;
		// The song's own thumbnail wins; the video's is used only when the song had none.
		if (AppUtils.isNullOrEmpty(dst.thumbnailUrl)) dst.thumbnailUrl = src.thumbnailUrl;
	}

	/** The tracks that have a title, i.e. that the details call returned. */
	public static Vector<Track> getAvailableVideos(Vector<Track> list) {
		Vector<Track> result = new Vector<Track>();
		for (Track track : list) {
			// Null entries are dropped along with the untitled ones.
			if (track != null && !AppUtils.isNullOrEmpty(track.title)) result.add(track);
		}
		return result;
	}

	/**
	 * A playlist search page (ids only) or, isLoadingInTab, a channel's playlists page whose items
	 * are full playlist resources; either way the details present are read.
	 */
	public static Pair<String, Vector<Playlist>> getPlaylists(String json, boolean isLoadingInTab, boolean unused) {
		Vector<Playlist> list = new Vector<Playlist>();
		for (JSONObject item : items(json)) {
			Playlist playlist = new Playlist();
			// Search items hold id.playlistId, while channel playlist items hold a plain string
			// id; id() handles both.
			playlist.id = id(item, "playlistId");
			fill(playlist, item);
			if (!AppUtils.isNullOrEmpty(playlist.id)) list.add(playlist);
		}
		return new Pair<String, Vector<Playlist>>(token(json), list);
	}

	public static void populatePlaylistsInfo(Vector<Playlist> list, String json) {
		Map<String, JSONObject> details = byId(json);
		for (Playlist playlist : list) {
			if (details.containsKey(playlist.id)) fill(playlist, details.get(playlist.id));
		}
	}

	/** A channel search page: key = next page token, value = channels holding only their id. */
	public static Pair<String, Vector<ChannelInfo>> getChannels(String json) {
		Vector<ChannelInfo> list = new Vector<ChannelInfo>();
		for (JSONObject item : items(json)) {
			ChannelInfo channel = new ChannelInfo();
			channel.id = id(item, "channelId");
			if (!AppUtils.isNullOrEmpty(channel.id)) list.add(channel);
		}
		return new Pair<String, Vector<ChannelInfo>>(token(json), list);
	}

	public static void populateChannelsInfo(Vector<ChannelInfo> list, String json) {
		Map<String, JSONObject> details = byId(json);
		for (ChannelInfo channel : list) {
			if (details.containsKey(channel.id)) fill(channel, details.get(channel.id));
		}
	}

	/** Every channel of a channels details answer. */
	public static Vector<ChannelInfo> populateChannelsInfo(String json) {
		Vector<ChannelInfo> list = new Vector<ChannelInfo>();
		for (JSONObject item : items(json)) {
			ChannelInfo channel = new ChannelInfo();
			// Detail resources have a string id. Unlike the page parsers, this keeps items even
			// when the id is empty.
			channel.id = item.optString("id");
			fill(channel, item);
			list.add(channel);
		}
		return list;
	}

	private static Pair<String, Vector<Track>> getVideos(String json, boolean playlistItems) {
		Vector<Track> list = new Vector<Track>();
		for (JSONObject item : items(json)) {
			Track track = new Track();
			if (playlistItems) {
				// In a playlistItems answer the item's own id is the playlist item id; the video
				// id sits deeper, under the snippet.
				track.playlistItemId = item.optString("id");
				Object videoId = AppUtils.getPropValue(item, "snippet, resourceId, videoId");
				// A non-string or absent value leaves the id empty, and the check below drops the
				// track.
				track.id = videoId instanceof String ? (String) videoId : "";
			} else {
				track.id = id(item, "videoId");
			}
			if (!AppUtils.isNullOrEmpty(track.id)) list.add(track);
		}
		return new Pair<String, Vector<Track>>(token(json), list);
	}

	private static void fill(Playlist playlist, JSONObject item) {
		JSONObject snippet = item.optJSONObject("snippet");
		if (snippet != null) {
			playlist.title = snippet.optString("title");
			playlist.userId = snippet.optString("channelId");
			playlist.userName = snippet.optString("channelTitle");
			playlist.thumbUrl = thumb(snippet);
		}
		JSONObject content = item.optJSONObject("contentDetails");
		if (content != null) playlist.numVideos = content.optInt("itemCount");
		JSONObject status = item.optJSONObject("status");
		// Only the exact text "private" marks the playlist private. Any other status sets false,
		// and a missing status block leaves the flag unchanged.
		if (status != null) playlist.isPrivate = "private".equals(status.optString("privacyStatus"));
	}

	private static void fill(ChannelInfo channel, JSONObject item) {
		JSONObject snippet = item.optJSONObject("snippet");
		if (snippet != null) {
			channel.title = snippet.optString("title");
			channel.thumbUrl = thumb(snippet);
		}
		JSONObject stats = item.optJSONObject("statistics");
		if (stats != null) {
			channel.numSubscribers = stats.optLong("subscriberCount");
			channel.numVideos = stats.optInt("videoCount");
		}
	}

	private static Vector<JSONObject> items(String json) {
		Vector<JSONObject> result = new Vector<JSONObject>();
		try {
			JSONArray items = new JSONObject(json).optJSONArray("items");
			for (int i = 0; items != null && i < items.length(); i++) {
				if (items.optJSONObject(i) != null) result.add(items.optJSONObject(i));
			}
		} catch (Throwable ex) {
			ex.printStackTrace();
		}
		return result;
	}

	private static String token(String json) {
		try {
			// On the last page nextPageToken is absent, and the "" default is what callers see.
			return new JSONObject(json).optString("nextPageToken", "");
		} catch (Throwable ex) {
			return "";
		}
	}

	// A search item's id is an object {kind, videoId|channelId|playlistId}; a resource's id is a string.
	private static String id(JSONObject item, String key) {
		JSONObject id = item.optJSONObject("id");
		// For a search item the key picks the field inside the id object. optString gives "" when
		// either part is missing, and callers treat that as no item.
		return id != null ? id.optString(key) : item.optString("id");
	}

	private static Map<String, JSONObject> byId(String json) {
		Map<String, JSONObject> result = new HashMap<String, JSONObject>();
		for (JSONObject item : items(json)) {
			// A later item with the same id replaces the earlier one, and items without an id all
			// share the key "".
			result.put(item.optString("id"), item);
		}
		return result;
	}

	private static String thumb(JSONObject snippet) {
		JSONObject thumbs = snippet.optJSONObject("thumbnails");
		if (thumbs == null) return "";
		// medium is preferred over default and other sizes are ignored, e.g. a snippet with only a
		// high thumbnail gives "".
		JSONObject best = thumbs.optJSONObject("medium") != null ? thumbs.optJSONObject("medium") : thumbs.optJSONObject("default");
		return best == null ? "" : best.optString("url");
	}

	// ISO 8601 duration, e.g. PT1H2M3S = 3723 seconds.
	private static long seconds(String duration) {
		long total = 0;
		// Only the part after T is scanned, so day parts before it are ignored. With no T, indexOf
		// gives -1 and the whole text is scanned, e.g. "P1D" gives 0 because D is not matched.
		Matcher m = Pattern.compile("(\\d+)([HMS])").matcher(duration.substring(duration.indexOf('T') + 1));
		while (m.find()) {
			// e.g. "PT4M13S" gives 4*60 + 13*1 = 253.
			total += Long.parseLong(m.group(1)) * ("H".equals(m.group(2)) ? 3600 : "M".equals(m.group(2)) ? 60 : 1);
		}
		return total;
	}
}
