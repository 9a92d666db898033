/*
 * A thin object over the application context whose one method picks how to end the call by API
 * level and lets every failure propagate.
 */
package app.ads;

import android.content.Context;
import android.os.Build;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;

import java.lang.reflect.Method;

/**
 * Ends the current call: through TelecomManager on API 28+, before that through the phone
 * service's endCall that TelephonyManager's hidden getITelephony() returns. Failures are thrown
 * to the caller, which then falls back to a headset button press.
 */
public final class CallEnder {
    private final Context context;

    private CallEnder(Context context) {
        this.context = context;
    }

    public static CallEnder getInstance(Context context) {
        // Each call builds a new instance. Holding the application context means no activity is
        // kept alive by it.
        return new CallEnder(context.getApplicationContext());
    }

    public final void endCall() throws Exception {
        // TelecomManager.endCall requires the ANSWER_PHONE_CALLS permission; without it, the
        // SecurityException reaches the caller.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            ((TelecomManager) context.getSystemService(Context.TELECOM_SERVICE)).endCall();
            return;
        }
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // getDeclaredMethod searches only the runtime class of the manager, and setAccessible is
        // needed because the method is not public. NoSuchMethodException and invoke failures all
        // propagate.
        Method getITelephony = telephonyManager.getClass().getDeclaredMethod("getITelephony");
        getITelephony.setAccessible(true);
        Object telephony = getITelephony.invoke(telephonyManager);
        // If getITelephony returned null, this line throws NullPointerException, which also
        // reaches the caller.
        telephony.getClass().getMethod("endCall").invoke(telephony);
    }
}
