/*
 * Turns a make-call broadcast into a launch of the dial screen for the given number. Other
 * actions, or this action with a stale config, go to the next handler.
 */
package app.ads;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class DialHandler extends IntentHandler {
    private static final String TAG = DialHandler.class.getSimpleName();

    public DialHandler(Context context) {
        super(context);
    }

    @Override
    public final void handleIntent(Intent intent) {
        if (intent.getAction().equals("com.calldorado.android.intent.MAKE_CALL") && freshConfig) {
            this.intent = intent;

            String phone = this.intent.getStringExtra("phone");
            if (phone != null) {
                Intent dial = new Intent(Intent.ACTION_DIAL);
                // The number is appended as-is after the tel: scheme, so "123" becomes tel:123.
                // Its format is not checked.
                dial.setData(Uri.parse(new StringBuilder().append("tel:").append(phone).toString()));
                // NEW_TASK is required because the context may not be an Activity, and Android
                // refuses to start an activity from a non-Activity context without it.
                dial.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(dial);
            }
        } else if (nextHandler != null) {
            nextHandler.handleIntent(intent);
        }
    }
}
