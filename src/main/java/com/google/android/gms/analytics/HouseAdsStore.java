/*
 * Reads the house-ad settings file into an AdAppList and keeps a small run log of house ads in a
 * second XML file. getRunHouseAdsInfo and saveRunAdsInfo share that log. saveRunAdsInfo reads the
 * old log through getRunHouseAdsInfo, then rewrites the whole file with the new last run and the
 * updated counts. Both log methods are synchronized on the class, so another save cannot slip in
 * between that read and the write.
 */
package com.google.android.gms.analytics;

import java.util.Vector;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import unnamed.AdAppInfo;
import unnamed.AdAppList;
import unnamed.AppConstants;
import unnamed.AppUtils;
import unnamed.LastRunInfo;
import unnamed.XmlStore;

// House ads: their settings (houseAdsSettings.xml from the server) and when and how often each ran (runHouseAdsData.xml).
public final class HouseAdsStore {

	/**
	 * From &lt;Apps RotateTime="minutes"&gt;&lt;App&gt;&lt;AppId&gt;..&lt;/AppId&gt;...&lt;/App&gt;&lt;/Apps&gt;; null
	 * when the file is missing. An App lacking one of AdAppInfo's elements is left out.
	 */
	public static AdAppList getHouseAdsSettingInfo() {
		Element root = XmlStore.load(AppConstants.FILE_HOUSEADSSETTING);
		if (root == null) {
			return null;
		}
		AdAppList list = new AdAppList();
		// The 0 passed to getInt is the fallback, so a missing or non-numeric RotateTime gives 0.
		list.rotateTime = AppUtils.getInt(root.getAttribute(AppConstants.ROTATETIME), 0);
		for (Element element : XmlStore.children(root, AppConstants.APPNODE)) {
			AdAppInfo info = (AdAppInfo) AppUtils.populateObject(new AdAppInfo(), element);
			if (info != null) {
				list.adsAppList.add(info);
			}
		}
		return list;
	}

	/**
	 * The last ad run and the run count of each app; null before any run.
	 */
	public static synchronized LastRunInfo getRunHouseAdsInfo() {
		Element root = XmlStore.load(AppConstants.FILE_RUNHOUSEADSDATA);
		// Only the first LastRunSetting element is used. When there is none, the log is treated as
		// never written.
		Vector<Element> last = XmlStore.children(root, AppConstants.LASTRUNSETTING);
		if (last.isEmpty()) {
			return null;
		}
		LastRunInfo info = new LastRunInfo();
		info.lastRunAppId = last.elementAt(0).getAttribute(AppConstants.ADSAPPID);
		try {
			// A missing or malformed time becomes 0 instead of failing the whole read.
			info.lastRunDate = Long.parseLong(last.elementAt(0).getAttribute(AppConstants.PROPVALUE));
		} catch (Throwable e) {
			info.lastRunDate = 0L;
		}
		info.appSettingList = new Vector<NameValuePair>();
		for (Element element : XmlStore.children(root, AppConstants.APPDESCRIPTOR)) {
			info.appSettingList.add(new BasicNameValuePair(element.getAttribute(AppConstants.ADSAPPID), element.getAttribute(AppConstants.PROPVALUE)));
		}
		return info;
	}

	/**
	 * Records a run of the app now: it becomes the last run and its count goes up by one.
	 */
	public static synchronized void saveRunAdsInfo(String appId) {
		try {
			LastRunInfo info = getRunHouseAdsInfo();
			Document doc = XmlStore.newDocument();
			Element root = doc.getDocumentElement();
			Element last = doc.createElement(AppConstants.LASTRUNSETTING);
			last.setAttribute(AppConstants.ADSAPPID, appId);
			last.setAttribute(AppConstants.PROPVALUE, Long.toString(System.currentTimeMillis()));
			root.appendChild(last);
			// An empty appId starts as already counted, so it never gets a descriptor of its own,
			// though it is still written as the last run.
			boolean counted = AppUtils.isNullOrEmpty(appId);
			if (info != null) {
				for (NameValuePair pair : info.appSettingList) {
					// Every existing count is carried over, and a non-numeric count restarts at 0.
					// The matching app gets one more, e.g. a stored "3" is written back as "4".
					int count = AppUtils.getInt(pair.getValue(), 0);
					if (pair.getName().equals(appId)) {
						count++;
						counted = true;
					}
					root.appendChild(descriptor(doc, pair.getName(), count));
				}
			}
			// First run of this app: a new descriptor with count 1 is appended after the existing
			// ones.
			if (!counted) {
				root.appendChild(descriptor(doc, appId, 1));
			}
			// The new document replaces the old file, so the log holds exactly the last run plus
			// the descriptors appended above.
			XmlStore.save(doc, AppConstants.FILE_RUNHOUSEADSDATA);
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	private static Element descriptor(Document doc, String appId, int count) {
		Element element = doc.createElement(AppConstants.APPDESCRIPTOR);
		element.setAttribute(AppConstants.ADSAPPID, appId);
		element.setAttribute(AppConstants.PROPVALUE, Integer.toString(count));
		return element;
	}

}
