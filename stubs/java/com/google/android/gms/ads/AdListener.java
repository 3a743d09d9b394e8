// Stand-in for the Google Mobile Ads SDK (play-services-ads), which no registry here serves: the interstitial listener, callbacks the app and the stand-in use.
package com.google.android.gms.ads;

public abstract class AdListener {
	public void onAdClosed() {
	}

	public void onAdFailedToLoad(int errorCode) {
	}
}
