/*
 * Handles the set-custom-icon broadcast by giving the icon string to XMLAttributes, and forwards
 * every other action down the chain.
 */
package app.ads;

import android.content.Context;
import android.content.Intent;

import com.calldorado.android.XMLAttributes;

public class CustomIconHandler extends IntentHandler {
    private static final String TAG = CustomIconHandler.class.getSimpleName();

    public CustomIconHandler(Context context) {
        super(context);
    }

    @Override
    public final void handleIntent(Intent intent) {
        // Unlike most handlers in the chain, this one does not check freshConfig, so the icon is
        // applied whatever the config age.
        if (intent.getAction().equals("com.calldorado.android.intent.SET_CUSTOM_ICON")) {
            this.intent = intent;

            String icon = this.intent.getStringExtra(
                    "icon");
            // A missing extra leaves the current icon untouched.
            if (icon != null) {
                XMLAttributes.getInstance(context).setCustomIcon(context, icon);
            }
        } else if (nextHandler != null) {
            nextHandler.handleIntent(intent);
        }
    }
}
