/*
 * Fills the view part of ViewAdLoader with fixed no-ops and keeps the chain, the context and the
 * ad unit id as protected fields for subclasses. Both overrides are final, so subclasses cannot
 * change them.
 */
package app.ads;

import android.content.Context;
import android.view.ViewGroup;

/**
 * Ad loader for full-screen ads: the ad is shown as soon as it has loaded, so there is no view to
 * hand out, and a failed load moves the chain on.
 */
public abstract class InterstitialAdLoader extends ViewAdLoader {

    protected AdLoadingChain chain;

    protected Context context;

    protected String adUnitId;

    @Override
    public final ViewGroup getAdView() {
        return null;
    }

    /**
     * Nothing to prepare: the request is built in loadAd.
     */
    @Override
    public final void show() {
    }
}
