package app.ads;

import com.calldorado.android.ad.adaptor.FlurryLoader;

/**
 * Creates the loader for the ad network of a profile.
 */
public final class AdLoaderFactory {

    /**
     * @return The loader for "flurry" or "dfp", null for any other network.
     */
    public static ViewAdLoader createLoader(final AdLoadingChain chain, final AdProfile profile) {
        String network = profile.getNetwork();
        if (network.equals("flurry")) {
            return new FlurryLoader(chain.getContext(), profile);
        } else if (network.equals("dfp")) {
            return new DfpInterstitialAdLoader(chain);
        }
        return null;
    }
}
