/*
 * Stand-in for Google Mobile Ads' ad request (stubs/, see README): a request carries nothing,
 * since no ad server answers it.
 */
package com.google.android.gms.ads;

public class AdRequest {
	public static final int ERROR_CODE_NO_FILL = 3;

	public static class Builder {
		public AdRequest build() {
			return new AdRequest();
		}
	}
}
