/*
 * Forwards each onSubscriptionsChanged call to the callback given at construction. The callback is
 * called without a null check, so it must not be null.
 */
package app.ads;

import android.annotation.TargetApi;
import android.telephony.SubscriptionManager;

/**
 * Hands SubscriptionManager's change notice (a SIM added, removed or switched) to a callback.
 */
@TargetApi(22)
public class SubscriptionChangeListener extends SubscriptionManager.OnSubscriptionsChangedListener {
    private final ChangeCallback callback;

    public SubscriptionChangeListener(ChangeCallback callback) {
        this.callback = callback;
    }

    @Override
    public final void onSubscriptionsChanged() {
        callback.onChanged();
    }

    public interface ChangeCallback {
        void onChanged();
    }
}
