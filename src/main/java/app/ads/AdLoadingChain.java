/*
 * The view a loader has of the chain: the profile being tried now, a way to step past it, and the
 * context and trigger of the whole load.
 */
package app.ads;

import android.content.Context;

/**
 * The chain of ad profiles a loader is working through (AdChainLoader).
 */
public interface AdLoadingChain {

    AdProfile getCurrentProfile();

    /**
     * Moves on to the next profile, or ends the chain after the last one.
     */
    void advance();

    Context getContext();

    /**
     * @return What started this load.
     */
    AdResult.LoadTrigger getLoadTrigger();
}
