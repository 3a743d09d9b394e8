/*
 * Loads the genre list saved for one nation as XML in the app folder. When the file is missing,
 * empty, unreadable or holds no Genre elements, it falls back to a one-entry list with an empty
 * version. getGenreInfos builds the path and reads the text. getGenreInfosByContent does the
 * parsing and can also take text that did not come from the saved file.
 */
package com.google.android.gms.analytics;

import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import unnamed.AppConstants;
import unnamed.AppUtils;
import unnamed.MediaEntry;
import unnamed.Pair;

// Genre lists per nation (GenreData_<v>/<CC>.xml, saved as music/genres/<cc>.xml): key = data version.
public final class GenreListStore {

	/**
	 * The saved list of the nation. Before the first download the version is "" and the list
	 * holds only the all-genres entry (code 0), so callers can always take element 0.
	 */
	public static Pair<String, Vector<MediaEntry>> getGenreInfos(String nationCode) {
		// The nation code is lowercased before it goes into the file name, so "US" and "us" read
		// the same file.
		String path = AppUtils.combinePaths(AppConstants.MUSIC_DATA, AppConstants.GENRES, String.format(AppConstants.XML_FILE_FORMAT, nationCode.toLowerCase()));
		String xml = com.google.android.gms.internal.AppFiles.FileUtils.readFileAsString(AppConstants.DIRECTORY_APP, path);
		Pair<String, Vector<MediaEntry>> result = AppUtils.isNullOrEmpty(xml) ? null : getGenreInfosByContent(xml);
		// An empty parsed list counts as a missing file, which keeps the promise that element 0
		// exists. A file with a Version but no Genre elements therefore also comes back with the
		// version "".
		if (result == null || result.getValue().size() == 0) {
			MediaEntry all = new MediaEntry();
			all.name = "All";
			all.thumbUrl = "";
			all.dataUrl = "";
			Vector<MediaEntry> list = new Vector<MediaEntry>();
			list.add(all);
			result = new Pair<String, Vector<MediaEntry>>("", list);
		}
		return result;
	}

	/**
	 * Parses &lt;Root&gt;&lt;Version value="4"/&gt;&lt;Genre code="0" name="All" thumbUrl=".." dataUrl=".."/&gt;...;
	 * null for text that is not XML.
	 */
	public static Pair<String, Vector<MediaEntry>> getGenreInfosByContent(String xml) {
		try {
			Document doc = AppUtils.parseDocument(xml);
			NodeList version = doc.getElementsByTagName(AppConstants.VERSION);
			NodeList nodes = doc.getElementsByTagName("Genre");
			Vector<MediaEntry> list = new Vector<MediaEntry>();
			for (int i = 0; i < nodes.getLength(); i++) {
				Element node = (Element) nodes.item(i);
				MediaEntry genre = new MediaEntry();
				// DOM getAttribute returns "" for an absent attribute, so name, thumbUrl and
				// dataUrl are never null.
				genre.code = AppUtils.parseInt(node.getAttribute("code"));
				genre.name = node.getAttribute("name");
				genre.thumbUrl = node.getAttribute("thumbUrl");
				genre.dataUrl = node.getAttribute("dataUrl");
				list.add(genre);
			}
			// Only the first Version element is read. Without one the key is "", the same key the
			// not-yet-downloaded fallback uses.
			String key = version.getLength() > 0 ? ((Element) version.item(0)).getAttribute(AppConstants.PROPVALUE) : "";
			return new Pair<String, Vector<MediaEntry>>(key, list);
		} catch (Throwable ex) {
			ex.printStackTrace();
		}
		return null;
	}
}
