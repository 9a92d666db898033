/*
 * Base of a chain of responsibility for SDK broadcasts: each subclass checks the action in
 * handleIntent, then either handles it or passes it to the handler set by setNextHandler. The
 * constructor takes the shared ServiceRegistry and decides freshConfig by comparing its own
 * creation time with the stored config date. buildRequestBundle gathers ids and state from the
 * client config, the stores and the device into the extras for a server request, rotating through
 * the server hosts. startCommunicationService sends a "config" request built from that bundle.
 */
package app.ads;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.calldorado.android.ClientConfig;
import com.calldorado.android.XMLAttributes;
import com.calldorado.android.db.dao.EventsDatabase;
import com.calldorado.android.service.CalldoradoCommunicationService;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.ReentrantLock;

public abstract class IntentHandler {

    private static final String TAG = IntentHandler.class.getSimpleName();
    /**
     * These fields are static, so every handler instance shares them.
     */
    protected static final ReentrantLock lock = new ReentrantLock();
    protected static final List<Thread> threads = new CopyOnWriteArrayList<Thread>();
    protected static volatile boolean searchRequestActive = false;
    protected final Date startTime;
    protected ServiceRegistry manager;
    protected Intent intent;
    protected Context context;
    protected IntentHandler nextHandler;

    /**
     * Set once in the constructor and never updated here, so a long-lived handler keeps its first
     * answer.
     */
    protected boolean freshConfig;
    protected final Date configDate;


    public IntentHandler(Context context) {
        this.context = context;

        startTime = Calendar.getInstance(TimeZone.getDefault()).getTime();

        manager = ServiceRegistry.getInstance(context.getApplicationContext());

        // Copied into a new Date so that later changes to the config's Date object cannot alter
        // this field.
        configDate = new Date(manager.getClientConfig().getConfigDate().getTime());

        // The comparison is strict: a config dated exactly at construction time does not count as
        // fresh.
        freshConfig = this.startTime.after(configDate);
    }

    /**
     * The caller decides the chain order. A handler with no next handler silently drops any intent
     * it does not match.
     */
    public final void setNextHandler(IntentHandler handler) {
        nextHandler = handler;
    }

    public abstract void handleIntent(Intent intent);

    /**
     * Builds the data needed for the services to perform a request against the server
     *
     * @param command the command to perform, for example "config" or "spam-add"
     * @return a fully populated {@link Bundle}
     */
    protected final Bundle buildRequestBundle(String command) {
        Bundle bundleToReturn = new Bundle();

        ClientConfig clientConfig = manager.getClientConfig();

        //Retrieve the index of the server last used
        int index = clientConfig.getServerIndex();

        ServerAddressParser serverAddress = clientConfig.getServerAddress();

        List<String> addresses = null;

        if (serverAddress != null) {
            addresses = serverAddress.getHosts();
        }
        // No hosts stored (the server sent an empty list): the default address, as
        // getServerAddress() holds when nothing is stored.
        if (addresses == null || addresses.isEmpty()) {
            // The fallback list holds a single host, so the index below always wraps to 0.
            addresses = Collections.singletonList(Endpoint.INF.toString());
        }


        //Increase index for next time, wrapping around at the end of the list.
        //Set the index in clientConfig after.
        index++;
        // The index is advanced before use, so the stored value names the host last used. With
        // three hosts and a stored index of 2, the index becomes 3, wraps to 0, and the first host
        // is used and stored. A stored index left over from a longer list also wraps, for example
        // 5 with two hosts becomes 0.
        if (index >= addresses.size()) {
            index = 0;
        }
        String host = addresses.get(index);
        clientConfig.setServerIndex(index);

        bundleToReturn.putString("host", host);

        String clid = manager.getClientConfig().getClid();

        //No client id yet: also send the package name, manufacturer, Android version and device ID
        if (clid.equals("0")) {
            // When clid is "0", a temporary clid is sent instead. The package name, manufacturer,
            // Android version, device id, account id and app name are added as well.
            clid = manager.getClientConfig().getTempClid();

            bundleToReturn.putString("package",
                    context.getPackageName());
            bundleToReturn.putString("am",
                    ServiceRegistry.getManufacturer());
            bundleToReturn.putString("av",
                    ServiceRegistry.getAndroidVersion());
            bundleToReturn.putString("diid", ClientConfig
                    .getDeviceId());

            bundleToReturn.putString("acid",
                    manager.getClientConfig().getAccountId());

            bundleToReturn.putString("name",
                    XMLAttributes.getInstance(context.getApplicationContext())
                            .getAppName());

        }
        bundleToReturn.putString("clid", clid);


        String bnid = ServiceRegistry.getBnid();
        bundleToReturn.putString("bnid", bnid);

        if (manager.getClientConfig().getPackageInfo() != null) {
            bundleToReturn.putString("pkid",
                    manager.getClientConfig().getPackageInfo().packageId);
        } else {
            // When there is no package info, pkid is sent as "0".
            bundleToReturn.putString("pkid", "0");
        }

        bundleToReturn.putString("sdks",
                "dfp:9.4.0,facebook:4.22.0,mopub:4.13.0,smaato:5.0.8,flurry:6.4.2");


        bundleToReturn.putString("apid",
                manager.getClientConfig().getAppId());

        bundleToReturn.putString("rseq",
                manager.getClientConfig().getRseq());

        //Always send the Advertisers ID for the device
        bundleToReturn.putString("adid", manager.getAdvertisingId(context
                .getApplicationContext()));

        bundleToReturn.putString("bpid",
                manager.getBannerStorage().getProfileId());

        bundleToReturn.putBoolean("addt",
                manager.getClientConfig().isAddt());

        ServerAddressParser currentServerAddress = manager.getClientConfig().getServerAddress();

        // The server-address id defaults to "0" when no address is stored; taid below follows the
        // same rule.
        String said = "0";
        if (currentServerAddress != null) {
            said = currentServerAddress.getId();
        }
        bundleToReturn.putString("said", said);

        // premium is the inverse of isShowAds.
        bundleToReturn.putBoolean("premium",
                !manager.getClientConfig().isShowAds());

        bundleToReturn.putString("suid",
                manager.getClientConfig().getSuid());

        bundleToReturn.putString("fuid",
                manager.getClientConfig().getFollowUp().getId());

        SearchCache searchCache = manager.getSearchCache();

        String taid = "0";
        if (searchCache.getTargeting() != null) {
            taid = searchCache.getTargeting().getId();
        }
        bundleToReturn.putString("taid", taid);

        bundleToReturn.putString("mcc",
                ServiceRegistry.getMcc(context.getApplicationContext()));

        bundleToReturn.putString("mnc",
                manager.getMnc(context.getApplicationContext()));


        bundleToReturn.putString("command", command);


        bundleToReturn.putString("spid", manager.getScreenPriorityStore().getScreenPriorityId());
        new StringBuilder("clid.substring(0, 3) = ").append(clid.substring(0, 3));

        int currentSetting = manager.getClientConfig().getSettingUpdate();

        // The setting JSON is attached only when the update number differs from ClientConfig's
        // unchanged marker and the clid does not start with "bx-".
        if (currentSetting != ClientConfig.getUnchangedSettingUpdate() && clid != null &&
                clid.length() > 3 && !clid.substring(0, 3).equals(
                "bx-")) {
            SettingRequest settingRequest = new SettingRequest();
            settingRequest.updateNumber = manager.getClientConfig().getSettingUpdate();
            settingRequest.clid = clid;
            settingRequest.changed = true;
            settingRequest.setting = manager.getClientConfig().getSetting();
            String dataString = SettingRequest.toJson(settingRequest).toString();
            bundleToReturn.putString("setting", dataString);

        }

        // The changelist is attached only when its version differs from the changelist version
        // recorded in the config.
        if (manager.getClientConfig().getChangeList() != null && manager.getClientConfig().getChangeList().version != manager.getClientConfig().getChangelistVersion()) {
            String changeString = ChangeListSerializer.serialize(manager.getClientConfig().getChangeList()).toString();
            bundleToReturn.putString("changelist", changeString);
        }



        String reid = EventsDatabase.getInstance(context.getApplicationContext()).getReEngagementListId();
        bundleToReturn.putString("reid", reid);

        XMLAttributes xmlAtts = XMLAttributes.getInstance(context);
        // xlid falls back to "0" when no XMLAttributes instance is returned.
        String xlid = xmlAtts == null ? "0" : xmlAtts.getXmlId();
        bundleToReturn.putString("xlid", xlid);

        // Names and versions go into two parallel lists with matching indexes. Both are sent
        // empty, not omitted, when there is no name list.
        ArrayList<String> namesList = new ArrayList<>();
        ArrayList<String> versionList = new ArrayList<>();

        NameList nl = manager.getSearchCache().getNameList();

        if (nl != null) {
            for (TargetingName name : nl.getNames()) {
                namesList.add(name.getName());
                versionList.add(name.getVersion());
            }
        }

        bundleToReturn.putStringArrayList("list_names", namesList);
        bundleToReturn.putStringArrayList("list_vers", versionList);

        bundleToReturn.putBoolean("tenjin", manager.getClientConfig().isTenjin());

        return bundleToReturn;
    }

    /**
     * The bundle is built on the calling thread before the service starts, so it reflects the
     * config as it is at this call.
     */
    protected final void startCommunicationService() {
        Intent i = new Intent(context, CalldoradoCommunicationService.class);
        i.putExtras(buildRequestBundle("config"));
        context.startService(i);
    }

}
