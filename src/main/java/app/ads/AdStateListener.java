package app.ads;

/** Told by AdLoadingService when its ad queue or counters change (DebugDialog rebuilds its list). */
public interface AdStateListener {
    void onAdDataChanged();
}
