/*
 * Carries no data, so listeners must fetch the current state themselves.
 */
package app.ads;

/** Told by AdLoadingService when a waterfall result enters its ad queue (DebugDialog rebuilds its list). */
public interface AdStateListener {
    void onAdDataChanged();
}
