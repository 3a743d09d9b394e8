/*
 * Stores settings as Setting elements in one XML file, keyed by their key attribute. A read
 * returns the first element whose key matches. A save rebuilds the file without that key and
 * appends the new element. Both are synchronized on the class.
 */
package com.google.android.gms.dynamic;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import unnamed.AppConstants;
import unnamed.SettingItem;
import unnamed.XmlStore;

// The settings store: SettingItem rows by key in settings.xml.
public final class SettingsStore {

	private static final String SETTING_NODE = "Setting";

	/**
	 * The saved setting with this key, or null when there is none.
	 */
	public static synchronized SettingItem getSettingInfo(String key) {
		for (Element element : XmlStore.children(XmlStore.load(AppConstants.FILE_SETTINGS), SETTING_NODE)) {
			if (key.equals(element.getAttribute("key"))) {
				return XmlStore.fromElement(element, new SettingItem());
			}
		}
		return null;
	}

	/**
	 * Saves the setting, replacing the one with the same key.
	 */
	public static synchronized void saveSettingInfo(SettingItem setting) {
		try {
			Document doc = XmlStore.newDocument();
			for (Element element : XmlStore.children(XmlStore.load(AppConstants.FILE_SETTINGS), SETTING_NODE)) {
				// Every element with the same key is left out, so duplicates collapse into one and
				// the new setting always ends up last.
				if (!setting.key.equals(element.getAttribute("key"))) {
					// A DOM node cannot be appended to a different document, so importNode makes a
					// deep copy owned by the new one first.
					doc.getDocumentElement().appendChild(doc.importNode(element, true));
				}
			}
			doc.getDocumentElement().appendChild(XmlStore.toElement(doc, SETTING_NODE, setting));
			XmlStore.save(doc, AppConstants.FILE_SETTINGS);
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

}
