/*
 * A process-wide singleton that owns one instance of each store, all built from the application
 * context and rebuilt together by reload. getInstance compares the cached context by identity, so
 * only a different application context causes a rebuild. The class also answers device questions
 * for requests: advertising id, SIM country and network codes, manufacturer, Android release, and
 * the SDK's fixed version and build strings.
 */
package app.ads;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.calldorado.android.ClientConfig;

/**
 * One holder per application context for the SDK's stores. A different application context (a new
 * process, or a new Robolectric application) gets a new instance.
 */
public class ServiceRegistry {
    private static final String TAG = ServiceRegistry.class.getSimpleName();
    private static final String SDK_VERSION = "2.4.0.0";
    private static final String BUILD_NUMBER = "240";
    /**
     * Read and replaced only inside getInstance, under the class lock.
     */
    private static ServiceRegistry instance;

    private final Context context;
    private ClientConfig clientConfig;
    private WicManager wicManager;
    private PhoneStateData phoneStateData;
    private SearchCache searchCache;
    private BannerStorage bannerStorage;
    private ScreenPriorityStore screenPriorityStore;

    private ServiceRegistry(Context context) {
        this.context = context;
        reload(context);
    }

    public static synchronized ServiceRegistry getInstance(Context context) {
        // The application context is preferred, so an activity or service context passed in is
        // never the one kept by the singleton.
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (instance == null || instance.context != app) {
            instance = new ServiceRegistry(app);
        }
        return instance;
    }

    /** Builds every store again from its preferences, e.g. after they were migrated. */
    public final synchronized void reload(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        clientConfig = new ClientConfig(app);
        phoneStateData = new PhoneStateData(app);
        searchCache = new SearchCache(app);
        bannerStorage = new BannerStorage(app);
        screenPriorityStore = new ScreenPriorityStore(app);
        // WicManager is made once and kept across reloads, so its state survives while the
        // preference-backed stores are recreated.
        if (wicManager == null) {
            wicManager = new WicManager();
        }
    }

    public final ClientConfig getClientConfig() {
        return clientConfig;
    }

    public final WicManager getWicManager() {
        return wicManager;
    }

    public final PhoneStateData getPhoneStateData() {
        return phoneStateData;
    }

    public final SearchCache getSearchCache() {
        return searchCache;
    }

    public final BannerStorage getBannerStorage() {
        return bannerStorage;
    }

    public final ScreenPriorityStore getScreenPriorityStore() {
        return screenPriorityStore;
    }

    /** The server's auto-block entries; a declined call whose number starts none is taken as foreign. */
    public final ClientSettings getAutoBlock() {
        // A new ClientSettings is built on every call from the config's current auto-block
        // numbers.
        return new ClientSettings(clientConfig.getAutoBlockNumbers());
    }

    /** The platform advertising id where the device keeps one, else an empty string. */
    public final String getAdvertisingId(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), "advertising_id");
        return id == null ? "" : id;
    }

    public final String getMnc(Context context) {
        String mnc = new SimInfoHelper().getSimField(context, 1);
        String op = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getSimOperator();
        // The SIM helper's value wins; otherwise the digits after the first three of the SIM
        // operator code are used, so "12345" gives "45", and a code of three digits or fewer gives
        // null.
        return mnc != null ? mnc : op != null && op.length() > 3 ? op.substring(3) : null;
    }

    public static String getMcc(Context context) {
        String mcc = new SimInfoHelper().getSimField(context, 0);
        String op = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getSimOperator();
        // Falls back to the first three digits of the SIM operator code, so "12345" gives "123"; a
        // code shorter than three digits gives null.
        return mcc != null ? mcc : op != null && op.length() >= 3 ? op.substring(0, 3) : null;
    }

    public static String getManufacturer() {
        return Build.MANUFACTURER;
    }

    public static String getAndroidVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getBnid() {
        return BUILD_NUMBER;
    }

    public static String getSdkVersion() {
        return SDK_VERSION;
    }
}
