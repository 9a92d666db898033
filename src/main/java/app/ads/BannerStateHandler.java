/*
 * One link in a chain of intent handlers. It takes the banner-state broadcast and stores its
 * boolean flag in the client config. Any other action is passed to the next handler.
 */
package app.ads;

import android.content.Context;
import android.content.Intent;

public class BannerStateHandler extends IntentHandler {
    private static final String TAG = BannerStateHandler.class.getSimpleName();

    public BannerStateHandler(Context context) {
        super(context);
    }

    @Override
    public final void handleIntent(Intent intent) {
        // The handler acts only when the config predates this handler's creation. A banner-state
        // intent that arrives with a stale config falls into the else branch and goes to the next
        // handler.
        if (intent.getAction().equals("com.calldorado.android.intent.BANNERSTATE") &&
                freshConfig) {
            this.intent = intent;

            // A missing extra counts as true, so the banner stays on unless the sender says
            // otherwise.
            boolean state = this.intent.getBooleanExtra(
                    "bannerState", true);
            StringBuilder sb = new StringBuilder();
            sb.append("Current packagename = ").append(
                    context.getApplicationContext().getPackageName())
                    .append(" : Sending packagename = ").append(this.intent.getPackage());
            // Both the receiving and the sending package names must pass PackageValidator. If
            // either fails, the state is read but never saved.
            if (PackageValidator.isValid(context.getApplicationContext().getPackageName()) &&
                    PackageValidator.isValid(this.intent.getPackage())) {
                manager.getClientConfig().setBannerState(state);
            }
        } else if (nextHandler != null) {
            nextHandler.handleIntent(intent);
        }
    }
}
