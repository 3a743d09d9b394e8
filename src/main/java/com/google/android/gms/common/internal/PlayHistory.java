/*
 * Keeps the play history as a single XML track list with the newest entry first. Each change loads
 * the full list, edits it and rewrites the file, all under the Store class lock.
 */
package com.google.android.gms.common.internal;

import java.util.Vector;

import org.w3c.dom.Document;

import unnamed.AppConstants;
import unnamed.Track;
import unnamed.XmlStore;

// The play history in history.xml: one entry per track, the last played first.
public final class PlayHistory {

	public static final class Store {

		public static synchronized Vector<Track> getAll() {
			return XmlStore.readTracks(XmlStore.load(AppConstants.FILE_HISTORY));
		}

		/**
		 * Puts the track first, dropping its earlier entry.
		 */
		public static synchronized void addVideoToHistory(Track track) {
			Vector<Track> tracks = getAll();
			// Removing before inserting keeps one entry per id. A track with a null id matches
			// nothing, so such tracks can pile up.
			remove(tracks, track.id);
			tracks.insertElementAt(track, 0);
			save(tracks);
		}

		public static synchronized void removeSongFromHistory(String videoId) {
			Vector<Track> tracks = getAll();
			remove(tracks, videoId);
			save(tracks);
		}

		public static synchronized void clearHistory() {
			save(new Vector<Track>());
		}

		private static void remove(Vector<Track> tracks, String videoId) {
			// The loop walks backwards so that a removal does not shift entries not yet checked,
			// and every duplicate with this id goes.
			for (int i = tracks.size() - 1; i >= 0; i--) {
				if (tracks.elementAt(i).id != null && tracks.elementAt(i).id.equals(videoId)) {
					tracks.remove(i);
				}
			}
		}

		private static void save(Vector<Track> tracks) {
			try {
				Document doc = XmlStore.newDocument();
				XmlStore.addTracks(doc, doc.getDocumentElement(), tracks);
				XmlStore.save(doc, AppConstants.FILE_HISTORY);
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
	}

}
