// Stand-in for the Smaato SOMA SDK, which no registry here serves: an interstitial with no ad to give (loads fail, nothing is shown).
package com.smaato.soma.interstitial;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.smaato.soma.AdSettings;

public class Interstitial {
	private final AdSettings mAdSettings = new AdSettings();
	private InterstitialAdListener mListener;

	public Interstitial(Context context) {
	}

	public AdSettings getAdSettings() {
		return mAdSettings;
	}

	public void setInterstitialAdListener(InterstitialAdListener listener) {
		mListener = listener;
	}

	/**
	 * Every load fails here, while the SDK fetches an ad and may call onReadyToShow.
	 */
	public void asyncLoadNewBanner() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (mListener != null)
					mListener.onFailedToLoadAd();
			}
		});
	}

	public void show() {
	}
}
