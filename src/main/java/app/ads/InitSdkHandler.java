/*
 * Starts the SDK on the init broadcast and also on power connection. It reads the account and app
 * ids from the manifest meta-data into the client config, resets the custom icon, and may start
 * the sync service. Unless the config is disabled, it then sends a config request through the
 * communication service. On power connection with a fresh config it also tracks the event and
 * reports packages. The constructor writes the package name into the config, so every instance
 * does this even if it never handles an intent.
 */
package app.ads;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.calldorado.CalldoradoEventsManager;
import com.calldorado.analytics.CalldoradoStatsReceiver;
import com.calldorado.android.GoogleSyncService;
import com.calldorado.android.XMLAttributes;

public class InitSdkHandler extends IntentHandler {
    private static final String TAG = InitSdkHandler.class.getSimpleName();

    public InitSdkHandler(Context context) {
        super(context);
        manager.getClientConfig().setPackageName(context.getPackageName());
    }

    @Override
    public final void handleIntent(Intent intent) {
        // This branch does not require freshConfig; only the power-connected extras at the end do.
        if (intent.getAction().equals("com.calldorado.android.intent.INITSDK") ||
                intent.getAction().equals(Intent.ACTION_POWER_CONNECTED)) {
            this.intent = intent;

            //region Load all data from the AndroidManifest XML
            try {
                PackageManager pm = context.getPackageManager();
                ApplicationInfo ai = pm.getApplicationInfo(context.getPackageName(),
                        PackageManager.GET_META_DATA);

                // Without any meta-data the account id is missing too, and init fails below.
                Bundle info = ai.metaData != null ? ai.metaData : new Bundle();
                String accountId = info.getString("com.calldorado.AccountId");
                String appId = info.getString("com.calldorado.AppId");
                info.getBoolean("showTopBar");

                // An empty or absent account id is fatal. The IllegalStateException escapes
                // handleIntent, so the config request below is never sent.
                if (accountId != null && !accountId.isEmpty()) {
                    manager.getClientConfig().setAccountId(accountId);
                } else {
                    throw new IllegalStateException("Missing account id --- Calldorado " +
                            "init failed! Please refer to the integration guide at " +
                            "integration-guide.example.");
                }

                if (appId != null) {
                    // An app id already in the config wins over the manifest value; the manifest
                    // only fills the field when it is empty.
                    if (manager.getClientConfig().getAppId() == null) {
                        manager.getClientConfig().setAppId(appId);
                    }

                }

                // Called with an empty icon string on every init.
                XMLAttributes.getInstance(context).setCustomIcon(context, "");

                //endregion

                if (!manager.getClientConfig().getSuid().equals("0")) {
                    // The sync service starts only when suid differs from "0".
                    Intent sync_intent = new Intent(context, GoogleSyncService.class);
                    context.startService(sync_intent);
                }

            } catch (PackageManager.NameNotFoundException e) {
                Logger.error(TAG,
                        "Failed to load meta-data, NameNotFound: " + e.getMessage());
                // A missing package is turned into the same init failure as a missing account id,
                // so callers see one exception type for both.
                throw new IllegalStateException("Missing account id --- Calldorado init" +
                        " failed! " +
                        "Meta data can´t be found in the manifest, please refer to the " +
                        "integration guide at integration-guide.example.");
            }

            if (!manager.getClientConfig().isDisabled()) {
                // The setting-update number is zeroed before startCommunicationService, because
                // buildRequestBundle reads it when deciding whether to attach the setting JSON.
                manager.getClientConfig().setSettingUpdate(0);
                startCommunicationService();

                CalldoradoEventsManager.getInstance().sendEvents();
            }

            // The logging flag is read from the intent on every handled action. When the extra is
            // absent, third-party logging is switched off.
            Logger.setThirdPartyLogging(this.intent.getBooleanExtra(
                    "EnableThirdPartyLogging",
                    false));


            if (this.intent.getAction().equals(Intent.ACTION_POWER_CONNECTED) && freshConfig) {
                CalldoradoStatsReceiver.trackPowerConnected(context);
                new PackageReporter();
                PackageReporter.report(context);
            }
        } else if (nextHandler != null) {
            nextHandler.handleIntent(intent);
        }
    }

}
