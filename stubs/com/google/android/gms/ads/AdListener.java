/*
 * Both callbacks do nothing unless overridden.
 */
package com.google.android.gms.ads;

/**
 * Stand-in for Google Mobile Ads' com.google.android.gms.ads.AdListener: onAdLoaded() is told when
 * the ad has loaded, onAdFailedToLoad with an error code (0 internal, 1 invalid request, 2 network,
 * 3 no fill) when it has not.
 */
public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(final int errorCode) {
    }
}
