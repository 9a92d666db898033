/*
 * Builds a fresh chain of handlers on every broadcast, links each one to the next and starts at
 * the first, so the order of the array decides which handler sees an intent first.
 */
package app.ads;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * The SDK's start: declared in the manifest for every action the handlers test. Each broadcast goes
 * through the chain of IntentHandlers; the first handler whose action matches takes it.
 */
public class SdkReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        IntentHandler[] chain = {
                new InitSdkHandler(context),
                new PhoneStateReceiver(context),
                new SearchHandler(context),
                new SpamRequestHandler(context),
                new BannerStateHandler(context),
                new CustomIconHandler(context),
                new DialHandler(context),
                new HeartbeatHandler(context),
                new PacemakerHandler(context),
                new PackageRemovedHandler(context),
                new PackageReplacedHandler(context),
                new WicPositionHandler(context)
        };
        // The last handler gets no next one, so an action that no handler claims ends there
        // unhandled.
        for (int i = 0; i < chain.length - 1; i++) {
            chain[i].setNextHandler(chain[i + 1]);
        }
        chain[0].handleIntent(intent);
    }
}
