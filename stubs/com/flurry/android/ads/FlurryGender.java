/*
 * Plain constants, no behavior.
 */
package com.flurry.android.ads;

/**
 * Stand-in for Flurry's com.flurry.android.ads.FlurryGender.
 */
public enum FlurryGender {
    MALE,
    FEMALE,
    UNKNOWN
}
