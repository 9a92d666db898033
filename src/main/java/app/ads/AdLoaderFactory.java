/*
 * Picks an ad loader for the profile the chain is on. A debug override is checked first, and after
 * it comes a plain string match on the profile's network.
 */
package app.ads;

import android.content.Context;
import android.view.ViewGroup;

import com.calldorado.android.ad.adaptor.FlurryLoader;

/**
 * Creates the loader for the ad network of a profile.
 */
public final class AdLoaderFactory {

    /**
     * @return The loader for "flurry" or "dfp", null for any other network. While the debug
     * dialog's "Force nofill" is on, a loader whose load ends as a nofill at once.
     */
    public static ViewAdLoader createLoader(final AdLoadingChain chain, final AdProfile profile) {
        // This is checked before the network, so the override covers every profile, even one whose
        // network would otherwise give null.
        if (ServiceRegistry.getInstance(chain.getContext()).getClientConfig().isForceNoFill()) {
            return new ViewAdLoader() {
                public ViewGroup getAdView() { return null; }
                public void show() { }
                public void loadAd(Context context) { callback.onAdFailed("nofill forced in the debug dialog"); }
            };
        }
        // A missing "network" key reads as an empty string, so equals never runs on null. The
        // match is case-sensitive, so "Flurry" falls through to null.
        String network = profile.getNetwork();
        if (network.equals("flurry")) {
            return new FlurryLoader(chain.getContext(), profile);
        } else if (network.equals("dfp")) {
            return new DfpInterstitialAdLoader(chain);
        }
        // Callers must handle null, which every network other than the two above gives.
        return null;
    }
}
