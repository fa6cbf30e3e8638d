/*
 * Stand-in for Google Mobile Ads' interstitial ad (stubs/, see README): there is no ad server
 * here, so every load reports onAdFailedToLoad (no fill) on the main thread and no ad is ever
 * loaded or shown.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd {
	private String adUnitId;
	private AdListener adListener;

	public InterstitialAd(Context context) {
	}

	public void setAdUnitId(String adUnitId) {
		this.adUnitId = adUnitId;
	}

	public void setAdListener(AdListener adListener) {
		this.adListener = adListener;
	}

	public void loadAd(AdRequest request) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				adListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
			}
		});
	}

	/**
	 * Always false here, unlike Google's, which is true once a load succeeds.
	 */
	public boolean isLoaded() {
		return false;
	}

	public void show() {
	}
}
