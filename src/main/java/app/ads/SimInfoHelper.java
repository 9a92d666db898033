/*
 * Reads the MCC, MNC or country ISO from the device's active SIM subscriptions and can register a
 * listener for subscription changes. getSimField works only from API 22. It returns null below
 * that, when there is no subscription list, or on a NullPointerException.
 */
package app.ads;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;

import java.util.Iterator;

public class SimInfoHelper {
    private static final String TAG = SimInfoHelper.class.getSimpleName();

    private SubscriptionManager subscriptionManager;
    private SubscriptionChangeListener listener;
    private boolean listening = false;

    /**
     * Field 0 is MCC, 1 is MNC and 2 is country ISO; other values return null. The first
     * subscription giving a non-null value wins, except that for MCC a subscription whose carrier
     * name is "No service" is passed over. Its MCC still stays in value, so if no later
     * subscription replaces it, it is returned: e.g. a single SIM with no service and MCC 310
     * yields "310".
     */
    public final String getSimField(Context context, int field) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            subscriptionManager = SubscriptionManager.from(context);
            if (subscriptionManager != null && subscriptionManager.getActiveSubscriptionInfoList() != null) {
                try {
                    Iterator<SubscriptionInfo> it = subscriptionManager.getActiveSubscriptionInfoList().iterator();
                    String value = null;
                    while (it.hasNext()) {
                        SubscriptionInfo subscriptionInfo = it.next();
                        switch (field) {
                            case 0:
                                value = String.valueOf(subscriptionInfo.getMcc());
                                break;
                            case 1:
                                value = String.valueOf(subscriptionInfo.getMnc());
                                break;
                            case 2:
                                value = subscriptionInfo.getCountryIso();
                                break;
                            default:
                                break;
                        }
                        // A SIM without service gives no usable MCC, so the next subscription is tried
                        if (field == 0 && value != null && subscriptionInfo.getCarrierName() != null && subscriptionInfo.getCarrierName().toString().equalsIgnoreCase("No service")) {
                            Logger.debug(TAG, "Trying next MCC");
                            continue;
                        }
                        if (value != null) {
                            break;
                        }
                    }
                    return value;
                } catch (NullPointerException e) {
                }
            }
        }
        return null;
    }

    /**
     * Registers at most once per instance, and there is no API check, so callers must be on API 22
     * or later. On each change the callback re-reads the MCC, and the result is not stored.
     */
    @TargetApi(22)
    public final void registerSubscriptionListener(final Context context) {
        if (listener == null && !listening) {
            listener = new SubscriptionChangeListener(new SubscriptionChangeListener.ChangeCallback() {
                @Override
                public final void onChanged() {
                    getSimField(context, 0);
                }
            });
            SubscriptionManager.from(context).addOnSubscriptionsChangedListener(listener);
            listening = true;
        }
    }

    public final boolean isListening() {
        return listening;
    }
}
