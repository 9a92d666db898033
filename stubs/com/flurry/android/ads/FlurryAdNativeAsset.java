package com.flurry.android.ads;

import android.view.View;
import android.widget.TextView;

/**
 * Stand-in for Flurry's com.flurry.android.ads.FlurryAdNativeAsset: a text asset.
 */
public final class FlurryAdNativeAsset {

    private final String value;

    FlurryAdNativeAsset(final String value) {
        this.value = value;
    }

    /**
     * Every view is cast to TextView, whereas Flurry also loads image assets into an ImageView.
     */
    public void loadAssetIntoView(final View view) {
        ((TextView) view).setText(value);
    }
}
