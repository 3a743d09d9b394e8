/*
 * Loads the saved artists list and parses its XML into a version string plus artist records.
 * getArtistInfos reads the text through AppFiles.FileUtils, which yields an empty string for a
 * missing file, and hands it to getArtistInfosByContent. That method fills a Pair whose key is the
 * version and whose value is the artists in document order.
 */
package com.startapp.android.publish.e;

import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import unnamed.AppConstants;
import unnamed.AppUtils;
import unnamed.ArtistInfo;
import unnamed.Pair;

// The artists list (Artist_<v>/artists.txt, saved as music/artists.txt): key = list version.
public final class ArtistListStore {

	/** The saved list; version "" and no artists before the first download. */
	public static Pair<String, Vector<ArtistInfo>> getArtistInfos() {
		String text = com.google.android.gms.internal.AppFiles.FileUtils.readFileAsString(AppConstants.DIRECTORY_APP, AppUtils.combinePaths(AppConstants.MUSIC_DATA, AppConstants.FILE_ARTISTS));
		return getArtistInfosByContent(text);
	}

	/**
	 * Parses &lt;Root&gt;&lt;Version value="7"/&gt;&lt;Artist id=".." ids="id1,id2" name=".." imageUrl=".."
	 * imageUrlLarge=".." spotifyArtistId=".."/&gt;...; version "" and no artists when unreadable.
	 */
	public static Pair<String, Vector<ArtistInfo>> getArtistInfosByContent(String text) {
		Vector<ArtistInfo> list = new Vector<ArtistInfo>();
		String version = "";
		try {
			if (!AppUtils.isNullOrEmpty(text)) {
				Document doc = AppUtils.parseDocument(text);
				// Only the first Version element counts; when there is none, the version stays
				// empty.
				NodeList versions = doc.getElementsByTagName(AppConstants.VERSION);
				if (versions.getLength() > 0) version = ((Element) versions.item(0)).getAttribute(AppConstants.PROPVALUE);
				// getElementsByTagName searches the whole tree, so Artist elements at any depth
				// are collected in document order.
				NodeList nodes = doc.getElementsByTagName("Artist");
				for (int i = 0; i < nodes.getLength(); i++) {
					Element node = (Element) nodes.item(i);
					ArtistInfo artist = new ArtistInfo();
					artist.id = node.getAttribute("id");
					artist.name = node.getAttribute("name");
					artist.imageUrl = node.getAttribute("imageUrl");
					artist.imageUrlLarge = node.getAttribute("imageUrlLarge");
					artist.spotifyArtistId = node.getAttribute("spotifyArtistId");
					// An absent ids attribute reads as an empty string, and splitting it yields
					// one empty entry that the trim test drops; "a, ,b" gives [a, b].
					for (String id : node.getAttribute("ids").split(",")) {
						if (id.trim().length() > 0) artist.ids.add(id.trim());
					}
					list.add(artist);
				}
			}
		} catch (Throwable ex) {
			// A failure after parsing began returns the version and the artists gathered up to
			// that point, not an empty result.
			ex.printStackTrace();
		}
		return new Pair<String, Vector<ArtistInfo>>(version, list);
	}
}
