package app.ads;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.calldorado.android.service.CalldoradoCommunicationService;

/**
 * Handles the SEARCH broadcast of PhoneStateReceiver.sendSearchRequest: decrypts the number, sends
 * the search to the server on a worker thread, then clears sdkReady and wakes the threads waiting
 * on lock, whether the answer was stored (ClientConfig E()) or the exchange failed.
 */
public final class SearchHandler extends IntentHandler {

    private static final String TAG = SearchHandler.class.getSimpleName();
    /** The last search worker, for whoever must wait for it. */
    static volatile Thread lastSearch;

    public SearchHandler(Context context) {
        super(context);
    }

    @Override
    public final void handleIntent(Intent intent) {
        if ("com.calldorado.android.intent.SEARCH".equals(intent.getAction())) {
            final Bundle bundle = buildRequestBundle("search");
            bundle.putString("phone", new String(CryptoUtils.decrypt(
                    EncodingUtils.decode(intent.getStringExtra("phone")), intent.getByteArrayExtra("iv"))));
            bundle.putBoolean("isAb", intent.getBooleanExtra("isAb", false));
            bundle.putBoolean("manualSearch", intent.getBooleanExtra("manualSearch", false));
            lastSearch = new Thread("search") {
                @Override
                public void run() {
                    try {
                        if (!CalldoradoCommunicationService.exchange(context, bundle)) {
                            Logger.error(TAG, "Search failed");
                        }
                    } finally {
                        synchronized (lock) {
                            sdkReady = false;
                            lock.notifyAll();
                        }
                    }
                }
            };
            lastSearch.start();
        } else if (nextHandler != null) {
            nextHandler.handleIntent(intent);
        }
    }
}
