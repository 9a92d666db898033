/*
 * Runs an ad waterfall and reports its end. The constructor records a start event, picks a zone
 * from the call type, and starts an AdChainLoader over that zone's ad profiles, which it
 * subscribes to through an AdResultRelay. Each result reaching update records a positive, negative
 * or null end event and is passed on to the callback.
 */
package app.ads;

import android.content.Context;

import com.calldorado.analytics.CalldoradoStatsReceiver;
import com.calldorado.android.ad.AdLoadingService;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

/**
 * Wrapper which provides:
 * - Start waterfall event
 * - Easy reference to results
 * - End of waterfall callback
 * - End of waterfall event
 */
public class WaterfallObserver implements Observer {

    /**
     * The context used for the stats events
     */
    private final Context context;
    /**
     * String tag used for logging
     */
    private final static String TAG = WaterfallObserver.class.getSimpleName();
    /**
     * List of zones to load
     */
    private ArrayList<String> zones = new ArrayList<String>();
    /**
     * The callback for getting the result
     */
    private WaterfallCallback callback;
    /**
     * POJO for accessing all zones
     */
    private BannerStorage profileStore = null;
    /**
     * POJO for accessing the search cache
     */
    private SearchCache searchCache = null;

    /**
     * Loading starts inside the constructor. A null trigger leaves the start event id null, while
     * trackEvent is still called.
     */
    public WaterfallObserver(final AdLoadingService context, final AdLoadingService callback,
                             final int callType,
                             final AdResult.LoadTrigger loadTrigger) {
        this.context = context;
        this.callback = callback;


        String eventId = null;
        if (loadTrigger != null) {
            eventId = "waterfall_start_" + loadTrigger.toString().toLowerCase();
        } else eventId = null;

        CalldoradoStatsReceiver.trackEvent(context, eventId, System.currentTimeMillis());

        ServiceRegistry repository = ServiceRegistry
                .getInstance(context.getApplicationContext());

        profileStore = repository.getBannerStorage();

        searchCache = repository.getSearchCache();

        // The single zone is the label getCallLabel picks for the call type.
        zones.add(LocationHelper.getCallLabel(callType));

        /*
         * Chain load ads from list of zones provided
         */
        if (!zones.isEmpty()) {
            new StringBuilder("Zone list not empty=").append(zones.toString());
            for (String zone : zones) {
                // The zone's profile names are resolved to profiles, and the list goes to the
                // loader even when it is null.
                final AdProfileList adProfileModels = profileStore.getProfilesByNames(profileStore
                        .getZoneValues(zone));
                final AdResultRelay relay = new AdResultRelay();
                // This observer is registered on the relay, and the relay on the loader, before
                // loadNext runs, so a result reported during that call still reaches update.
                relay.addObserver(this);
                if (adProfileModels != null) {
                    new StringBuilder("adProfileModels.size() = ").append(adProfileModels.size());
                }
                AdChainLoader adChainLoader = new AdChainLoader(context, adProfileModels,
                        loadTrigger);
                adChainLoader.addObserver(relay);
                adChainLoader.loadNext();
            }
        } else {
            /*
             * Return null since no zone was provided
             */
            callback.onResult(null);
        }
    }

    /**
     * Synchronized so that concurrent notifications record their events and reach the callback one
     * at a time. The data must be an AdResult or null. A fill gives waterfall_end_positive_ plus
     * the lowercase trigger, no fill gives the negative event, null gives the null event, and a
     * result with no trigger gives a null id.
     */
    @Override
    public synchronized void update(Observable observable, Object data) {
        String eventId = null;

        if (data != null) {
            new StringBuilder("update result: ").append(data.toString());
        }
        final AdResult result = (AdResult) data;

        if (result != null) {
            if (result.isFill()) {
                if (result.getLoadedFrom() != null) {
                    eventId = "waterfall_end_positive_" + result.getLoadedFrom()
                            .toString().toLowerCase();
                }
            } else {
                if (result.getLoadedFrom() != null) {
                    eventId = "waterfall_end_negative_" + result
                            .getLoadedFrom().toString().toLowerCase();
                }
            }
        } else {
            eventId = "waterfall_end_null";
        }

        CalldoradoStatsReceiver.trackEvent(context, eventId, System.currentTimeMillis());

        callback.onResult(result);
    }
}
