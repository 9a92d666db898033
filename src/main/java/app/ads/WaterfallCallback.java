package app.ads;

/**
 * Receives the end of a waterfall (WaterfallObserver).
 */
public interface WaterfallCallback {

    /**
     * @param result The filled result, the failure of the last profile, or null when the zone had
     *               no profile left to try.
     */
    void onResult(AdResult result);
}
