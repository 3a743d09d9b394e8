/*
 * Reads config.xml from the app directory and maps it onto an AppConfig by reflection, matching
 * each declared field name to an XML element. It also returns the stored lyrics script, or an
 * empty string if there is none. getConfig() falls back to a default-filled AppConfig when the
 * file is missing, empty or unparseable.
 */
package com.google.android.gms.analytics;

import java.lang.reflect.Field;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import unnamed.AppConfig;
import unnamed.AppConstants;
import unnamed.AppUtils;
import unnamed.ParseRule;

// Holder of the config loader: config.xml to AppConfig, and the lyrics script.
public final class ConfigFiles {

	public static final class Loader {

		/** The stored config.xml, or an empty config (version "") when there is none. */
		public static AppConfig getConfig() {
			String xml = com.google.android.gms.internal.AppFiles.FileUtils.readFileAsString(AppConstants.DIRECTORY_APP, AppConstants.FILE_CONFIG);
			AppConfig config = AppUtils.isNullOrEmpty(xml) ? null : getConfig(xml);
			// A failed parse also ends up here, because getConfig(xml) returns null.
			return config != null ? config : populate(new AppConfig(), null);
		}

		/**
		 * Each field comes from the first element of its name: its "value" attribute, or for a
		 * ParseRule its attributes by field name. Null for text that is not XML.
		 */
		public static AppConfig getConfig(String xml) {
			try {
				Document doc = AppUtils.parseDocument(xml);
				return populate(new AppConfig(), doc.getDocumentElement());
			} catch (Throwable ex) {
				ex.printStackTrace();
			}
			return null;
		}

		public static String getLyricsCode() {
			String code = com.google.android.gms.internal.AppFiles.FileUtils.readFileAsString(AppConstants.DIRECTORY_APP, AppConstants.FILE_LYRICS_CODE);
			return code == null ? "" : code;
		}

		// Missing String fields become "" and missing rules empty rules, so callers never meet null.
		private static <T> T populate(T obj, Element root) {
			// getDeclaredFields covers only fields declared on the class itself, not inherited
			// ones.
			for (Field field : obj.getClass().getDeclaredFields()) {
				try {
					NodeList list = root == null ? null : root.getElementsByTagName(field.getName());
					Element element = list != null && list.getLength() > 0 ? (Element) list.item(0) : null;
					if (field.getType() == ParseRule.class) {
						// Starts from a rule whose String fields are all "", then overwrites each
						// one from the element's attributes. DOM getAttribute returns "" for an
						// attribute that is absent.
						ParseRule rule = populate(new ParseRule(), null);
						for (Field f : ParseRule.class.getDeclaredFields()) {
							if (element != null) f.set(rule, element.getAttribute(f.getName()));
						}
						field.set(obj, rule);
					} else if (element != null && element.hasAttribute("value")) {
						// AppUtils.toObject converts the attribute text to the field's declared
						// type.
						field.set(obj, AppUtils.toObject(field.getType(), element.getAttribute("value")));
					} else if (field.getType() == String.class && field.get(obj) == null) {
						field.set(obj, "");
					}
				} catch (Throwable ex) {
					// A field that cannot be set is logged and skipped, and the remaining fields
					// still load.
					ex.printStackTrace();
				}
			}
			return obj;
		}
	}
}
