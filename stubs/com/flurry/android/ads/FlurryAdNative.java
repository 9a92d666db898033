package com.flurry.android.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

/**
 * Stand-in for Flurry's native ad (com.flurry.android.ads.FlurryAdNative): no network. fetchAd()
 * answers its listener on the main looper: onFetched when an ad space is set (the ad's headline
 * names it), else onError(FETCH, 1).
 */
public final class FlurryAdNative {

    private final String adSpace;
    private FlurryAdTargeting targeting;
    private FlurryAdNativeListener listener;

    public FlurryAdNative(final Context context, final String adSpace) {
        this.adSpace = adSpace;
    }

    /**
     * Targeting is only kept in a field here, whereas Flurry sends it with the ad request.
     */
    public void setTargeting(final FlurryAdTargeting targeting) {
        this.targeting = targeting;
    }

    public void setListener(final FlurryAdNativeListener listener) {
        this.listener = listener;
    }

    public FlurryAdNativeAsset getAsset(final String name) {
        return new FlurryAdNativeAsset(name + ": " + adSpace);
    }

    public void fetchAd() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (TextUtils.isEmpty(adSpace)) {
                    listener.onError(FlurryAdNative.this, FlurryAdErrorType.FETCH, 1);
                } else {
                    listener.onFetched(FlurryAdNative.this);
                }
            }
        });
    }
}
