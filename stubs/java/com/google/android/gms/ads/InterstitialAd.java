// Stand-in for the Google Mobile Ads SDK (play-services-ads), which no registry here serves: an interstitial with no ad to give (loads fail, nothing is shown).
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class InterstitialAd {
	// the SDK's "no fill" error code
	private static final int ERROR_CODE_NO_FILL = 3;

	private AdListener mAdListener;

	public InterstitialAd(Context context) {
	}

	public void setAdUnitId(String adUnitId) {
	}

	public void setAdListener(AdListener listener) {
		mAdListener = listener;
	}

	/**
	 * Always reports no fill, unlike the SDK, which requests an ad.
	 */
	public void loadAd(AdRequest request) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (mAdListener != null)
					mAdListener.onAdFailedToLoad(ERROR_CODE_NO_FILL);
			}
		});
	}

	public boolean isLoaded() {
		return false;
	}

	public void show() {
	}
}
