package com.flurry.android.ads;

/**
 * Stand-in for Flurry's com.flurry.android.ads.FlurryAdErrorType.
 */
public enum FlurryAdErrorType {
    /**
     * Flurry's own enum also has RENDER and CLICK.
     */
    FETCH
}
