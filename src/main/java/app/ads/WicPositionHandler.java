/*
 * Stores the window position from a WIC_POSITION broadcast in the client config, using 0 when the
 * extra is absent. Other actions go to the next handler.
 */
package app.ads;

import android.content.Context;
import android.content.Intent;

public class WicPositionHandler extends IntentHandler {
    private static final String TAG = WicPositionHandler.class.getSimpleName();

    public WicPositionHandler(Context context) {
        super(context);
    }

    @Override
    public final void handleIntent(Intent intent) {
        // There is no freshConfig check, so the position is stored whatever the config age.
        if (intent.getAction().equals("com.calldorado.android.intent.WIC_POSITION")) {
            this.intent = intent;

            int wicPosition = this.intent.getIntExtra(
                    "wicPosition", 0);
            manager.getClientConfig().setWindowPosition(wicPosition);
        } else if (nextHandler != null) {
            nextHandler.handleIntent(intent);
        }
    }
}
