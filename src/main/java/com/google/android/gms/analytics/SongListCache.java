/*
 * Saves and reloads cached track lists as XML at paths the caller chooses. Each save is stamped
 * with the current time, and that time is returned next to the tracks on load.
 */
package com.google.android.gms.analytics;

import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import unnamed.AppConstants;
import unnamed.Pair;
import unnamed.Track;
import unnamed.XmlStore;

// Cached song lists of charts and artists: the tracks and the time they were saved.
public final class SongListCache {

	/**
	 * Saves the tracks under relPath (under the app folder) with the time now.
	 */
	public static synchronized void saveSongList(Vector<Track> tracks, String relPath) {
		try {
			Document doc = XmlStore.newDocument();
			Element version = doc.createElement(AppConstants.VERSION);
			version.setAttribute(AppConstants.PROPVALUE, Long.toString(System.currentTimeMillis()));
			doc.getDocumentElement().appendChild(version);
			XmlStore.addTracks(doc, doc.getDocumentElement(), tracks);
			XmlStore.save(doc, relPath);
		} catch (Throwable ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Key: the save time in epoch milliseconds ("0" if unknown); value: the tracks.
	 */
	public static synchronized Pair<String, Vector<Track>> getSongListByPath(String relPath) {
		Element root = XmlStore.load(relPath);
		String time = "0";
		// If several Version elements are present the last one wins. With none the key stays "0".
		for (Element version : XmlStore.children(root, AppConstants.VERSION)) {
			time = version.getAttribute(AppConstants.PROPVALUE);
		}
		// The time is returned as text; callers have to parse it before comparing ages.
		return new Pair<String, Vector<Track>>(time, XmlStore.readTracks(root));
	}

}
