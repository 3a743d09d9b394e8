// Stand-in for the Smaato SOMA SDK, which no registry here serves: the interstitial callbacks.
package com.smaato.soma.interstitial;

public interface InterstitialAdListener {
	void onReadyToShow();

	void onWillShow();

	void onWillOpenLandingPage();

	void onWillClose();

	void onFailedToLoadAd();
}
