/*
 * Turns JSON music feeds into Track, AlbumInfo and ArtistInfo lists. Every field is looked up by a
 * path held in a ParseRule instead of a fixed key, so one parser serves feeds of different shapes.
 * items finds the array at rule.list and yields its objects. get reads one field per path and
 * returns "" for anything absent. The public methods map those fields and tag songs and albums
 * with the ItemRank the wrapper passes. Invalid JSON yields an empty list, never an exception.
 */
package com.google.android.gms.analytics;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.AlbumInfo;
import unnamed.AppConstants.ItemRank;
import unnamed.AppUtils;
import unnamed.ArtistInfo;
import unnamed.ParseRule;
import unnamed.Track;

// iTunes-style music feeds (search, lookup, charts) read with the paths of a config ParseRule; items without an id are skipped.
public final class ITunesParser {

	public static Vector<Track> getClipList(String json, ParseRule rule) {
		return getSongs(json, rule, ItemRank.Normal);
	}

	public static Vector<Track> getSongListInTop(String json, ParseRule rule) {
		return getSongs(json, rule, ItemRank.Top);
	}

	public static Vector<AlbumInfo> getAlbumList(String json, ParseRule rule) {
		return getAlbums(json, rule, ItemRank.Normal);
	}

	public static Vector<AlbumInfo> getAlbumListInTop(String json, ParseRule rule) {
		return getAlbums(json, rule, ItemRank.Top);
	}

	/** Also used for Spotify artists (SpotifyParser): then the rule's spotifyId path gives spotifyArtistId. */
	public static Vector<ArtistInfo> getArtistList(String json, ParseRule rule) {
		Vector<ArtistInfo> result = new Vector<ArtistInfo>();
		for (JSONObject item : items(json, rule)) {
			ArtistInfo artist = new ArtistInfo();
			// Artists are kept when they have a name, unlike songs and albums, which need an id. A
			// rule with no spotifyId path simply leaves spotifyArtistId as "".
			artist.id = get(item, rule.id);
			artist.name = get(item, rule.name);
			artist.genreName = get(item, rule.genre);
			// One image path fills both the normal and the large image field.
			artist.imageUrl = artist.imageUrlLarge = get(item, rule.image);
			artist.spotifyArtistId = get(item, rule.spotifyId);
			if (!AppUtils.isNullOrEmpty(artist.name)) result.add(artist);
		}
		return result;
	}

	private static Vector<Track> getSongs(String json, ParseRule rule, ItemRank type) {
		Vector<Track> result = new Vector<Track>();
		for (JSONObject item : items(json, rule)) {
			Track track = new Track();
			// No video id yet: the player searches the video by artist and title.
			track.id = "";
			track.iTunesId = get(item, rule.id);
			track.iTunesTitle = get(item, rule.name);
			track.artist = get(item, rule.artistName);
			track.iTunesArtistID = get(item, rule.artistId);
			track.albumID = get(item, rule.albumId);
			track.albumName = get(item, rule.albumName);
			track.albumCountry = get(item, rule.country);
			track.releaseDate = get(item, rule.date);
			track.thumbnailUrl = get(item, rule.image);
			track.genre = get(item, rule.genre);
			// The rank is the only thing the public wrappers vary: Normal for getClipList and
			// getAlbumList, Top for the InTop variants.
			track.type = type;
			if (!AppUtils.isNullOrEmpty(track.iTunesId)) result.add(track);
		}
		return result;
	}

	private static Vector<AlbumInfo> getAlbums(String json, ParseRule rule, ItemRank type) {
		Vector<AlbumInfo> result = new Vector<AlbumInfo>();
		for (JSONObject item : items(json, rule)) {
			AlbumInfo album = new AlbumInfo();
			album.iTunesId = get(item, rule.id);
			album.name = get(item, rule.name);
			album.artistName = get(item, rule.artistName);
			album.thumbUrl = get(item, rule.image);
			album.country = get(item, rule.country);
			album.type = type;
			if (!AppUtils.isNullOrEmpty(album.iTunesId)) result.add(album);
		}
		return result;
	}

	// The objects of the array at rule.list; none if the text is not JSON or the path is absent.
	static Vector<JSONObject> items(String json, ParseRule rule) {
		Vector<JSONObject> result = new Vector<JSONObject>();
		try {
			// getPropValue walks rule.list from the root object. If the value found there is not a
			// JSONArray, the loop condition fails at once and the list stays empty.
			Object list = AppUtils.getPropValue(new JSONObject(json), rule.list);
			for (int i = 0; list instanceof JSONArray && i < ((JSONArray) list).length(); i++) {
				// Array entries that are not objects, such as strings, numbers or JSON null, are
				// skipped rather than failing the parse.
				JSONObject item = ((JSONArray) list).optJSONObject(i);
				if (item != null) result.add(item);
			}
		} catch (Throwable ex) {
			ex.printStackTrace();
		}
		return result;
	}

	// The text at path in item, "" when the path is empty or absent.
	static String get(JSONObject item, String path) {
		if (AppUtils.isNullOrEmpty(path)) return "";
		Object value = AppUtils.getPropValue(item, path);
		// JSONObject.NULL is checked by identity because its toString would yield "null". Numbers
		// and booleans come back as text, e.g. 123 becomes "123".
		return value == null || value == JSONObject.NULL ? "" : value.toString();
	}
}
