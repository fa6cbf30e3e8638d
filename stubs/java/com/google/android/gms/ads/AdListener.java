/*
 * Stand-in for Google Mobile Ads' ad listener (stubs/, see README): the stand-in ad only ever
 * reports a failed load.
 */
package com.google.android.gms.ads;

public abstract class AdListener {
	public void onAdFailedToLoad(int errorCode) {
	}
}
