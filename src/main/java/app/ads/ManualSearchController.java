package app.ads;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.TelephonyManager;

import com.calldorado.android.ClientConfig;
import com.calldorado.android.ad.AdLoadingService;
import com.calldorado.android.ui.CallerIdActivity;
import com.calldorado.data.Item;
import com.calldorado.data.Phone;
import com.calldorado.data.Search;
import com.calldorado.manual_search.CDOSearchProcessListener;

import java.util.ArrayList;

import org.json.JSONObject;

public class ManualSearchController {
    private static ManualSearchController instance;
    private static final String TAG = ManualSearchController.class.getSimpleName();
    private CDOSearchProcessListener searchListener;
    private ClientConfig config;
    private Context context;
    private String phoneNumber;

    private ManualSearchController(Context context) {
        this.context = context;
        this.config = ServiceRegistry.getInstance(context).getClientConfig();
    }

    /**
     * Created once. Only the Context passed on the first call is kept; contexts passed later are
     * ignored.
     */
    public static ManualSearchController getInstance(Context context) {
        if (instance == null) {
            synchronized (ManualSearchController.class) {
                if (instance == null) {
                    instance = new ManualSearchController(context);
                }
            }
        }
        return instance;
    }

    public final void setSearchListener(CDOSearchProcessListener listener) {
        searchListener = listener;
    }

    /**
     * Starts a manual search for phoneNumber: clears the stored result and sends the SEARCH broadcast
     * to this app's package, the number encrypted as PhoneStateReceiver sends it. SearchHandler
     * reports how it ended to the listener.
     */
    public final void search(String phoneNumber) {
        this.phoneNumber = phoneNumber;
        config.setServerSearch(null);
        byte[] iv = CryptoUtils.generateIv();
        context.sendBroadcast(new Intent("com.calldorado.android.intent.SEARCH").putExtra("iv", iv)
                .putExtra("phone", EncodingUtils.encode(CryptoUtils.encrypt(phoneNumber.getBytes(), iv)))
                .putExtra("manualSearch", true).setPackage(context.getPackageName()));
    }

    public final void onSearchAccepted() {
        if (searchListener != null) {
            searchListener.a();
            AdLoadingService.startWaterfall(context, "SEARCH_INTENT");
        }
    }

    /**
     * The bypass flag on config is cleared even when no listener is set.
     */
    public final void onSearchDeclined() {
        if (searchListener != null) {
            searchListener.b();
            launchCallerIdScreen();
        }
        config.setManualSearchBypass(false);
    }

    /**
     * With a listener set, reason must be non-null. Only "ERROR_SERVER_NO_RESULT" opens the caller
     * screen.
     */
    public final void onSearchFailed(String reason) {
        if (searchListener != null) {
            searchListener.a(reason);
            if (reason.equals("ERROR_SERVER_NO_RESULT")) {
                launchCallerIdScreen();
            }
        }
        config.setManualSearchBypass(false);
        Logger.error(TAG, "onSearchFailed - bypassing set to false " + reason);
    }

    /**
     * If there is no stored search, or its code is 100, a placeholder built from phoneNumber is
     * shown as screen type 6. Otherwise the stored result is shown as type 1.
     */
    private void launchCallerIdScreen() {
        Logger.debug(TAG, "Starting activity after manual search");
        ServiceRegistry serviceRegistry = ServiceRegistry.getInstance(context);
        Intent intent = new Intent(context, CallerIdActivity.class);
        Bundle bundle = new Bundle();
        Search search = serviceRegistry.getClientConfig().getServerSearch();
        if (search == null) {
            search = buildEmptySearch();
            bundle.putInt("screen_type", 6);
        } else {
            new StringBuilder("serverSearch=").append(search.toString());
            if (search.getCode() == 100) {
                search = buildEmptySearch();
                bundle.putInt("screen_type", 6);
            } else {
                bundle.putInt("screen_type", 1);
            }
        }
        JSONObject searchJson = Search.toJson(search);
        bundle.putBoolean("manualSearch", true);
        // isBusiness comes from the first item only when Search.hasItems accepts the search; otherwise it
        // is false.
        if (Search.hasItems(search)) {
            bundle.putBoolean("isBusiness", search.getItems().get(0).isBusiness());
        } else {
            bundle.putBoolean("isBusiness", false);
        }
        if (searchJson != null) {
            new StringBuilder("searchAsJSON= ").append(searchJson.toString());
            bundle.putString("search", searchJson.toString());
        } else {
            Logger.error(TAG, "searchAsJSON==null");
        }
        bundle.putBoolean("postLoading", true);
        bundle.putBoolean("isIncoming", true);
        bundle.putString("zone", LocationHelper.getCallLabel(2));
        intent.putExtra("postLoading", true);
        intent.putExtra("isSearch", true);
        intent.putExtras(bundle);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_FROM_BACKGROUND
                | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        // The screen is launched only when the phone is idle; otherwise this returns without
        // starting anything.
        if (ServiceRegistry.getInstance(context.getApplicationContext()).getPhoneStateData().getPhoneState() == TelephonyManager.CALL_STATE_IDLE) {
        	try {
				context.startActivity(intent);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
        }
    }

    /**
     * Builds one item holding one phone set to phoneNumber, with the search's code set to 0.
     */
    private Search buildEmptySearch() {
        Search search = new Search();
        Item item = new Item();
        item.setBusiness(false);
        ArrayList<Phone> phones = new ArrayList<>();
        Phone phone = new Phone();
        phone.setNumber(this.phoneNumber);
        phones.add(phone);
        item.setPhones(phones);
        ArrayList<Item> items = new ArrayList<>();
        items.add(item);
        search.setItems(items);
        search.setCode(0);
        return search;
    }
}
