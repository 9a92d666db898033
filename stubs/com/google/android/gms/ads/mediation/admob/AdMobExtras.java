/*
 * Only stores the bundle.
 */
package com.google.android.gms.ads.mediation.admob;

import android.os.Bundle;

/**
 * Stand-in for Google Mobile Ads' com.google.android.gms.ads.mediation.admob.AdMobExtras: the
 * key-values sent with a request.
 */
public final class AdMobExtras {

    private final Bundle extras;

    public AdMobExtras(final Bundle extras) {
        this.extras = extras;
    }
}
