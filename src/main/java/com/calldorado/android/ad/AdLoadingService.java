/*
 * A started and bound service that turns start intents into ad waterfalls. Each onStartCommand
 * builds a WaterfallObserver with this service as its callback. onResult then puts the outcome
 * into the in-memory AdQueue and notifies any listener. activeWaterfallCount tracks the observers
 * that have not finished, and bound callers read the queue and counters through the binder.
 */
package com.calldorado.android.ad;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import app.ads.AdQueue;
import app.ads.AdResult;
import app.ads.AdStateListener;
import app.ads.ServiceRegistry;
import app.ads.WaterfallCallback;
import app.ads.WaterfallObserver;

/**
 * Loads ads: every start runs one waterfall for the zone of its call type, and the result of each
 * waterfall goes into the ad queue. Bound, it hands itself out (the debug dialog reads it).
 */
public class AdLoadingService extends Service implements WaterfallCallback {

    private final AdQueue adQueue = new AdQueue();
    private final IBinder binder = new AdServiceBinder();
    private AdStateListener adStateListener;
    private int startCmdId;
    /**
     * Raised per start and lowered per result, so it stays above zero while any waterfall has not
     * called back.
     */
    private int activeWaterfallCount;

    /**
     * Starts a waterfall for the zone of no call, e.g. for "SEARCH_INTENT" or "UPGRADE_INTENT".
     */
    public static void startWaterfall(final Context context, final String trigger) {
        startWaterfall(context, 0, trigger);
    }

    /**
     * Starts a waterfall for the zone of the call type (2 incoming, 3 outgoing).
     *
     * @param trigger "START_CALL_INTENT", "END_CALL_INTENT", "SEARCH_INTENT" or "UPGRADE_INTENT":
     *                the LoadTrigger whose name it contains.
     */
    public static void startWaterfall(final Context context, final int callType, final String trigger) {
        context.startService(new Intent(context, AdLoadingService.class)
                .putExtra("callType", callType).putExtra("trigger", trigger));
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Only the latest start id is kept.
        startCmdId = startId;
        // String.valueOf turns a missing extra into "null", so contains never runs on a null
        // string.
        String trigger = String.valueOf(intent.getStringExtra("trigger"));
        AdResult.LoadTrigger loadTrigger = null;
        for (AdResult.LoadTrigger value : AdResult.LoadTrigger.values()) {
            // Substring match over all values with no break. If several names occur in the
            // trigger, the last in declaration order wins; if none does, loadTrigger stays null.
            if (trigger.contains(value.toString())) {
                loadTrigger = value;
            }
        }
        // Counted before the observer starts, since a zone without profiles ends at once.
        activeWaterfallCount++;
        // The observer is not kept here; it reports back through onResult, possibly before this
        // constructor returns.
        new WaterfallObserver(this, this, intent.getIntExtra("callType", 0), loadTrigger);
        return START_NOT_STICKY;
    }

    @Override
    public void onResult(final AdResult result) {
        activeWaterfallCount--;
        // The result may be null, and it goes to the queue unchanged.
        adQueue.addAd(this, result);
        if (adStateListener != null) {
            adStateListener.onAdDataChanged();
        }
    }

    @Override
    public IBinder onBind(final Intent intent) {
        return binder;
    }

    public final AdQueue getAdQueue() {
        return adQueue;
    }

    public final int getStartCmdId() {
        return startCmdId;
    }

    public final int getActiveWaterfallCount() {
        return activeWaterfallCount;
    }

    public final int getBufferSize() {
        return adQueue.size();
    }

    public final void setAdStateListener(final AdStateListener adStateListener) {
        this.adStateListener = adStateListener;
    }

    /**
     * @param seconds How long loaded ads stay usable, 0 for each profile's own timeout.
     */
    public final void setDebugAdTimeout(final long seconds) {
        // Saved through ClientConfig, so it outlasts this service instance.
        ServiceRegistry.getInstance(this).getClientConfig().setDebugAdTimeout(seconds);
    }

    public class AdServiceBinder extends Binder {

        public final AdLoadingService getService() {
            return AdLoadingService.this;
        }
    }
}
