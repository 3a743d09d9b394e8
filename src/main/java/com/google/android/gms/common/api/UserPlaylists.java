/*
 * Keeps every user playlist, tracks included, in one XML file. Each call loads the whole file into
 * fresh MusicCategory objects, changes that in-memory list and writes the whole list back with
 * save. All public methods are synchronized on Store, so these read-modify-write cycles do not
 * interleave, and the nested public calls re-enter the same lock. Playlists are matched by id and
 * tracks by Track.id; an entry with a null id never matches.
 */
package com.google.android.gms.common.api;

import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import unnamed.AppConstants;
import unnamed.MusicCategory;
import unnamed.Track;
import unnamed.XmlStore;

// The playlist store: the user's playlists (MusicCategory) and their tracks in playlists.xml.
public final class UserPlaylists {

	public static final class Store {

		private static final String PLAYLIST_NODE = "Playlist";

		/**
		 * Every playlist with its tracks, in the order they were created.
		 */
		public static synchronized Vector<MusicCategory> getAllPlaylists() {
			Vector<MusicCategory> playlists = new Vector<MusicCategory>();
			for (Element element : XmlStore.children(XmlStore.load(AppConstants.FILE_PLAYLISTS), PLAYLIST_NODE)) {
				MusicCategory playlist = XmlStore.fromElement(element, new MusicCategory());
				playlist.videoList = XmlStore.readTracks(element);
				// The count is recomputed from the tracks read, replacing any value fromElement
				// may have set.
				playlist.videoCount = playlist.videoList.size();
				playlists.add(playlist);
			}
			return playlists;
		}

		public static synchronized Vector<MusicCategory> getAllPlaylists(AppConstants.SourceType type) {
			Vector<MusicCategory> playlists = new Vector<MusicCategory>();
			for (MusicCategory playlist : getAllPlaylists()) {
				// The filter runs after a full load, so this costs as much as reading every
				// playlist.
				if (playlist.type == type) {
					playlists.add(playlist);
				}
			}
			return playlists;
		}

		/**
		 * Adds the playlist, or renames the saved one with its id; saved tracks stay.
		 */
		public static synchronized void savePlaylistInfo(MusicCategory playlist) {
			Vector<MusicCategory> playlists = getAllPlaylists();
			MusicCategory saved = find(playlists, playlist.id);
			if (saved == null) {
				playlists.add(playlist);
			} else {
				// The argument takes the saved playlist's place, so order is kept, but it adopts
				// the saved tracks and any videoList it came with is dropped.
				playlist.videoList = saved.videoList;
				playlists.set(playlists.indexOf(saved), playlist);
			}
			save(playlists);
		}

		/**
		 * Adds the track at the end of the playlist. False when there is no such playlist or it
		 * already holds the track.
		 */
		public static synchronized boolean addVideoToPlaylist(Track track, String playlistId) {
			Vector<MusicCategory> playlists = getAllPlaylists();
			MusicCategory playlist = find(playlists, playlistId);
			// Duplicates are found by track id: adding a track whose id is already present returns
			// false and writes nothing.
			if (playlist == null || indexOf(playlist.videoList, track.id) >= 0) {
				return false;
			}
			playlist.videoList.add(track);
			save(playlists);
			return true;
		}

		public static synchronized Vector<Track> getVideosInPlaylist(String playlistId) {
			MusicCategory playlist = find(getAllPlaylists(), playlistId);
			// An unknown id gives an empty list rather than null.
			return playlist == null ? new Vector<Track>() : playlist.videoList;
		}

		public static synchronized void removePlaylist(String playlistId) {
			Vector<MusicCategory> playlists = getAllPlaylists();
			MusicCategory playlist = find(playlists, playlistId);
			if (playlist != null) {
				playlists.remove(playlist);
				save(playlists);
			}
		}

		public static synchronized void removeVideoInPlaylist(String videoId, String playlistId) {
			Vector<MusicCategory> playlists = getAllPlaylists();
			MusicCategory playlist = find(playlists, playlistId);
			// The file is rewritten only when a track was actually removed.
			if (playlist != null && remove(playlist.videoList, videoId)) {
				save(playlists);
			}
		}

		/**
		 * Removes the track from the playlist. True when no offline playlist holds it any more, so
		 * its cached file may go.
		 */
		public static synchronized boolean removeSongInOfflinePlaylist(String videoId, String playlistId) {
			// This nested call has already written the file when the loop below reloads it, so the
			// check sees the removal. The playlist itself may be of any type, but only offline
			// playlists are searched.
			removeVideoInPlaylist(videoId, playlistId);
			for (MusicCategory playlist : getAllPlaylists(AppConstants.SourceType.Offline)) {
				if (indexOf(playlist.videoList, videoId) >= 0) {
					return false;
				}
			}
			return true;
		}

		/**
		 * Removes the track from every offline playlist (it cannot be cached).
		 */
		public static synchronized boolean removeSongInOfflinePlaylist(String videoId) {
			Vector<MusicCategory> playlists = getAllPlaylists();
			boolean removed = false;
			for (MusicCategory playlist : playlists) {
				// Online playlists keep the track. Each offline playlist loses at most its first
				// entry with this id.
				if (playlist.type == AppConstants.SourceType.Offline && remove(playlist.videoList, videoId)) {
					removed = true;
				}
			}
			if (removed) {
				save(playlists);
			}
			return removed;
		}

		private static MusicCategory find(Vector<MusicCategory> playlists, String playlistId) {
			for (MusicCategory playlist : playlists) {
				// Null ids are skipped, and equals(null) is false, so find with a null id always
				// returns null.
				if (playlist.id != null && playlist.id.equals(playlistId)) {
					return playlist;
				}
			}
			return null;
		}

		private static int indexOf(Vector<Track> tracks, String videoId) {
			for (int i = 0; i < tracks.size(); i++) {
				if (tracks.elementAt(i).id != null && tracks.elementAt(i).id.equals(videoId)) {
					return i;
				}
			}
			return -1;
		}

		private static boolean remove(Vector<Track> tracks, String videoId) {
			int index = indexOf(tracks, videoId);
			if (index >= 0) {
				// Only the first match goes; addVideoToPlaylist keeps ids unique within a
				// playlist.
				tracks.remove(index);
				return true;
			}
			return false;
		}

		private static void save(Vector<MusicCategory> playlists) {
			try {
				Document doc = XmlStore.newDocument();
				for (MusicCategory playlist : playlists) {
					// Each element carries the playlist's fields from toElement and its tracks as
					// children, the shape getAllPlaylists reads back.
					Element element = XmlStore.toElement(doc, PLAYLIST_NODE, playlist);
					XmlStore.addTracks(doc, element, playlist.videoList);
					doc.getDocumentElement().appendChild(element);
				}
				XmlStore.save(doc, AppConstants.FILE_PLAYLISTS);
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
	}

}
