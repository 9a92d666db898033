/*
 * On a package-removed broadcast with a fresh config, calls PackageReporter.report. Other intents
 * are passed along the chain.
 */
package app.ads;

import android.content.Context;
import android.content.Intent;

public class PackageRemovedHandler extends IntentHandler {
    private static final String TAG = PackageRemovedHandler.class.getSimpleName();

    public PackageRemovedHandler(Context context) {
        super(context);
    }

    @Override
    public final void handleIntent(Intent intent) {
        // Any removed package triggers the report; the intent's package data is never read.
        if (intent.getAction().equals(Intent.ACTION_PACKAGE_REMOVED) && freshConfig) {
            this.intent = intent;

            new PackageReporter();
            PackageReporter.report(context);

        } else if (nextHandler != null) {
            nextHandler.handleIntent(intent);
        }
    }
}
