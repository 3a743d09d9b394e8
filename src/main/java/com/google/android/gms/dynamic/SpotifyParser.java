/*
 * Reads an artist search answer to attach an artist id and image to a Track. Related-artist lists
 * are handed to ITunesParser's rule-driven artist parser instead of being parsed here.
 */
package com.google.android.gms.dynamic;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.ArtistInfo;
import unnamed.ParseRule;
import unnamed.Track;

// Spotify-style artist JSON: the artist search ({artists:{items:[{id,name,images:[{url}]}]}}) and related-artist lists.
public final class SpotifyParser {

	/** Related artists, read with the config rule (list, name, image, spotifyId paths). */
	public static Vector<ArtistInfo> getArtistList(String json, ParseRule rule) {
		return com.google.android.gms.analytics.ITunesParser.getArtistList(json, rule);
	}

	/**
	 * Takes the search hit named like track.artist (ignoring case), else the first hit, and sets
	 * the track's Spotify artist id and image. False when there is no hit.
	 */
	public static boolean populateArtist(String json, Track track) {
		try {
			JSONArray items = new JSONObject(json).getJSONObject("artists").getJSONArray("items");
			// The first hit is the fallback, and an exact case-insensitive name match anywhere in
			// the list replaces it. For example, with hits "X Band" then "x" for artist "X", the
			// second is taken.
			JSONObject found = items.length() > 0 ? items.getJSONObject(0) : null;
			for (int i = 0; i < items.length(); i++) {
				if (items.getJSONObject(i).optString("name").equalsIgnoreCase(track.artist)) {
					found = items.getJSONObject(i);
					break;
				}
			}
			// A hit without an id returns false and leaves the track untouched. A missing artists
			// or items key throws, and the catch also returns false.
			if (found == null || found.optString("id").length() == 0) return false;
			track.spotifyArtistID = found.getString("id");
			JSONArray images = found.optJSONArray("images");
			if (images != null && images.length() > 0) {
				track.artistThumbnailUrl = images.getJSONObject(0).optString("url");
			}
			return true;
		} catch (Throwable ex) {
			ex.printStackTrace();
		}
		return false;
	}
}
