/*
 * The outcome depends only on the ad unit id as it stands when the posted callback runs.
 */
package com.google.android.gms.ads.doubleclick;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.google.android.gms.ads.AdListener;

/**
 * Stand-in for Google Mobile Ads' com.google.android.gms.ads.doubleclick.PublisherInterstitialAd:
 * no network. loadAd() answers its listener on the main looper: loaded (onAdLoaded()) when an ad
 * unit is set, else onAdFailedToLoad(1, invalid request). show() shows a loaded ad once.
 */
public final class PublisherInterstitialAd {

    private String adUnitId;
    private AdListener adListener;
    private PublisherAdRequest request;
    private boolean loaded;
    private boolean showing;

    public PublisherInterstitialAd(final Context context) {
    }

    public void setAdUnitId(final String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(final AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(final PublisherAdRequest request) {
        this.request = request;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                loaded = !TextUtils.isEmpty(adUnitId);
                if (loaded) {
                    adListener.onAdLoaded();
                } else {
                    adListener.onAdFailedToLoad(1);
                }
            }
        });
    }

    /**
     * @return True while a loaded ad waits to be shown.
     */
    public boolean isLoaded() {
        return loaded;
    }

    /**
     * Displays nothing, unlike the real ad, which opens full screen.
     */
    public void show() {
        showing = loaded;
        loaded = false;
    }
}
