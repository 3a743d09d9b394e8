/*
 * Saves and loads download records as one XML file per item, stored in a folder named by the item
 * id under the video data folder. Both methods are synchronized on the class, so a save and a scan
 * never overlap.
 */
package com.google.android.gms.analytics;

import java.io.File;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import unnamed.AppConstants;
import unnamed.AppUtils;
import unnamed.DownloadItem;
import unnamed.XmlStore;

// The download list: each DownloadItem in app_data/<id>/download.xml.
public final class DownloadStore {

	private static String path(String id) {
		// Joins folder, id and file name. For example, id abc gives
		// FOLDER_VIDEODATA/abc/FILE_DOWNLOAD.
		return AppUtils.combinePaths(AppConstants.FOLDER_VIDEODATA, id, AppConstants.FILE_DOWNLOAD);
	}

	public static synchronized void saveDownloadSongInfo(DownloadItem item) {
		try {
			Document doc = XmlStore.newDocument();
			// The new document's root is replaced by the item's element, and the whole file is
			// rewritten on every save for that id.
			doc.replaceChild(XmlStore.toElement(doc, AppConstants.ROOT_NODE, item), doc.getDocumentElement());
			XmlStore.save(doc, path(item.id));
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/**
	 * The saved downloads that have not ended (an ended one, finished or dropped, has percentage
	 * 100). Each goes on after the bytes its video.tmp already holds.
	 */
	public static synchronized Vector<DownloadItem> getDownloadSongInfos() {
		Vector<DownloadItem> items = new Vector<DownloadItem>();
		// listFiles returns null when the folder is absent, leaving the list empty.
		File[] folders = new File(AppConstants.DIRECTORY_APP, AppConstants.FOLDER_VIDEODATA).listFiles();
		if (folders != null) {
			for (File folder : folders) {
				Element element = XmlStore.load(path(folder.getName()));
				if (element != null) {
					DownloadItem item = XmlStore.fromElement(element, new DownloadItem());
					// Records without an id are skipped.
					if (item.id != null && item.percentage < 100) {
						// File.length is 0 for a missing temp file, so such a download starts
						// again from byte 0.
						item.startRange = new File(folder, AppConstants.VIDEOTEMP).length();
						items.add(item);
					}
				}
			}
		}
		return items;
	}

}
