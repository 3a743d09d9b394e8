// Stand-in for the StartApp SDK 2.x (com.startapp.android.publish), which no registry here serves: an interstitial with no ad to give (loads fail with an error message, nothing is shown).
package com.startapp.android.publish;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class StartAppAd {
	/** The developer and app ids of the last init call. */
	public static String sDevId, sAppId;
	private String mErrorMessage;

	public static void init(Context context, String devId, String appId) {
		sDevId = devId;
		sAppId = appId;
	}

	public StartAppAd(Context context) {
	}

	/**
	 * Every load fails here and leaves only an error message, while the SDK fetches an ad.
	 */
	public void loadAd() {
		mErrorMessage = null;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				mErrorMessage = "No ad available";
			}
		});
	}

	public boolean isReady() {
		return false;
	}

	public boolean showAd() {
		return false;
	}

	public String getErrorMessage() {
		return mErrorMessage;
	}

	public void onResume() {
	}
}
