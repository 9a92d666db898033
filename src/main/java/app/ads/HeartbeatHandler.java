/*
 * Records a heartbeat from another client id. It looks up that clid in the stored package info,
 * stamps the matching entry with the current time, and writes the whole parser back to the config.
 * Other actions go on down the chain.
 */
package app.ads;

import android.content.Context;
import android.content.Intent;

import com.calldorado.android.ClientConfig;

public class HeartbeatHandler extends IntentHandler {
    private static final String TAG = HeartbeatHandler.class.getSimpleName();

    public HeartbeatHandler(Context context) {
        super(context);
    }

    @Override
    public final void handleIntent(Intent intent) {
        if (intent.getAction().equals("com.calldorado.android.intent.HEARTBEAT") && freshConfig) {
            this.intent = intent;

            String clid = this.intent.getStringExtra(
                    "clid");
            // Nothing is updated when there is no clid, no stored package info, or no entry for
            // the clid. In each of these cases the intent is consumed and not forwarded.
            if (clid != null) {
                ClientConfig conf = ServiceRegistry.getInstance(
                        context).getClientConfig();
                PackageInfoParser parser = conf.getPackageInfo();
                if (parser != null) {
                    PackageEntry packageInfo = parser.findByClid(clid);
                    //Update timestamp
                    if (packageInfo != null) {
                        Logger.debug(TAG, new StringBuilder().append(
                                "updating timestamp for clid = ").append(
                                clid).toString());
                        packageInfo.timestamp = System.currentTimeMillis();
                        // The timestamp is changed on the in-memory entry only, so the parser has
                        // to be handed back through setPackageInfo for ClientConfig to hold the
                        // change.
                        conf.setPackageInfo(parser);
                    }
                }
            }
        } else if (nextHandler != null) {
            nextHandler.handleIntent(intent);
        }
    }
}
