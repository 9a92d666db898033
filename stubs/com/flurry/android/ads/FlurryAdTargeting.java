/*
 * Only stores the values set; nothing reads them.
 */
package com.flurry.android.ads;

/**
 * Stand-in for Flurry's com.flurry.android.ads.FlurryAdTargeting: keeps what the request targets.
 */
public final class FlurryAdTargeting {

    private float latitude;
    private float longitude;
    private FlurryGender gender;
    private int age;

    public void setLocation(final float latitude, final float longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public void setGender(final FlurryGender gender) {
        this.gender = gender;
    }

    public void setAge(final int age) {
        this.age = age;
    }
}
