/*
 * Shows a locally stored HTML ad in a WebView and keeps MainActivity's auto-show flag matched to
 * whether such an ad is due. The constructor and recheckCustomAdsCondition set the flag.
 * processAudoShowAds clears it before showing, so each time the flag is set yields at most one
 * show. destroy, or a check with custom ads disabled, removes the WebView.
 */
package com.cytefen.freemusic.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.cytefen.freemusic.MainActivity;
import com.google.android.gms.internal.AppFiles.FileUtils;

import unnamed.AppConstants;
import unnamed.AppUtils;

/**
 * Banner-ad container. No ad SDK stand-in offers a banner, so it shows only the app's own custom ad
 * (the downloaded ads.html) when custom ads are enabled and condition.html is there; empty, it
 * takes no room.
 */
public class ViewBannerAdsView extends FrameLayout {
	/**
	 * Fixed at construction. When false, no ad is ever due.
	 */
	private boolean _showBannerAds;
	/**
	 * The last value passed to checkCustomAdsCondition. It is reused by the recheck and tested
	 * before showing.
	 */
	private boolean _enableCustomAds;
	private WebView _webView;

	// admobAdUnitId, the Smaato ids and bannerTypes would pick an SDK banner; none exists here.
	public ViewBannerAdsView(Context context, boolean showBannerAds, String admobAdUnitId, long smaatoPublisherID, long smaatoAdSpaceID, String bannerTypes, boolean enableCustomAds) {
		super(context);
		_showBannerAds = showBannerAds;
		checkCustomAdsCondition(enableCustomAds);
	}

	/**
	 * A custom ad is due when banners and custom ads are on and both condition.html and ads.html
	 * have been downloaded. MainActivity's "ready to show ads auto" flag carries it (and holds back
	 * the interstitial meanwhile).
	 */
	public void checkCustomAdsCondition(boolean enableCustomAds) {
		try {
			_enableCustomAds = enableCustomAds;
			boolean due = _showBannerAds && enableCustomAds
					&& !AppUtils.isNullOrEmpty(FileUtils.readFileAsString(AppConstants.DIRECTORY_APP, AppConstants.FILE_CONDITION_CODE))
					&& FileUtils.isFileExist(AppConstants.DIRECTORY_APP, AppConstants.FILE_ADS_CODE);
			MainActivity.getInstance().setIsReadyToShowAdsAuto(due);
			// Only the disabled case removes a shown ad. A false condition with ads enabled leaves
			// an existing WebView in place.
			if (!enableCustomAds) {
				removeCustomAds();
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/** Playback has started: shows the custom ad once when one is due. */
	public void processAudoShowAds() {
		try {
			if (_enableCustomAds && MainActivity.getInstance().getIsReadyToShowAdsAuto()) {
				MainActivity.getInstance().setIsReadyToShowAdsAuto(false);
				showCustomAds();
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/** The player has closed: checks the condition again, as its files may have arrived meanwhile. */
	public void recheckCustomAdsCondition() {
		checkCustomAdsCondition(_enableCustomAds);
	}

	public void destroy() {
		removeCustomAds();
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void showCustomAds() {
		String html = FileUtils.readFileAsString(AppConstants.DIRECTORY_APP, AppConstants.FILE_ADS_CODE);
		// A missing or empty file leaves the banner as it is.
		if (AppUtils.isNullOrEmpty(html)) {
			return;
		}
		// The WebView is created once and reloaded on later shows.
		if (_webView == null) {
			_webView = new WebView(getContext());
			_webView.getSettings().setJavaScriptEnabled(true);
			// A tapped ad opens in the browser.
			_webView.setWebViewClient(new WebViewClient() {
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					AppUtils.showAds(false, url);
					// Returning true keeps the WebView from loading the link itself.
					return true;
				}
			});
			addView(_webView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		}
		// The base URL points at the app directory, so relative references in the HTML resolve
		// against files stored there.
		_webView.loadDataWithBaseURL("file://" + AppConstants.DIRECTORY_APP + "/", html, "text/html", "UTF-8", null);
	}

	private void removeCustomAds() {
		if (_webView != null) {
			removeView(_webView);
			// The view is removed from the layout before destroy, and the field is nulled so the
			// next show builds a new WebView.
			_webView.destroy();
			_webView = null;
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (getChildCount() == 0) {
			setMeasuredDimension(0, 0);
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
