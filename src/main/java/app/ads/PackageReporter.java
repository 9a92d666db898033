/*
 * Reads the clid from the client configuration and sends it in one broadcast. Nothing waits for a
 * reply.
 */
package app.ads;

import android.content.Context;
import android.content.Intent;

/**
 * Tells the other SDK apps on the device that this one is alive: a HEARTBEAT broadcast carrying
 * this app's clid, which their HeartbeatHandler uses to stamp its package entry.
 */
public class PackageReporter {
    private static final String TAG = PackageReporter.class.getSimpleName();

    public static void report(Context context) {
        String clid = ServiceRegistry.getInstance(context.getApplicationContext()).getClientConfig().getClid();
        // Written only while third-party logging is on.
        Logger.debug(TAG, "Sending heartbeat for clid = " + clid);
        // A null clid is still sent, as a null extra.
        context.sendBroadcast(new Intent("com.calldorado.android.intent.HEARTBEAT").putExtra("clid", clid));
    }
}
