/*
 * Acts on its own action and passes every other intent down the chain. The network exchange runs
 * on a new thread because onReceive runs on the main thread; both the release of the waiters and
 * the manual search report are done from that worker once the exchange ends.
 */
package app.ads;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.calldorado.android.service.CalldoradoCommunicationService;
import com.calldorado.data.Search;

/**
 * Handles the SEARCH broadcast of PhoneStateReceiver.sendSearchRequest: decrypts the number, sends
 * the search to the server on a worker thread, then clears searchRequestActive and wakes the
 * threads waiting on lock, whether the answer was stored (ClientConfig.getServerSearch()) or the
 * exchange failed. The broadcast of ManualSearchController.search is handled the same way, and its
 * outcome then goes back to it.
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
            // The number arrives encoded and encrypted with the IV sent beside it; it is decoded,
            // decrypted with that IV and turned into a String with the platform's default charset.
            bundle.putString("phone", new String(CryptoUtils.decrypt(
                    EncodingUtils.decode(intent.getStringExtra("phone")), intent.getByteArrayExtra("iv"))));
            bundle.putBoolean("isAb", intent.getBooleanExtra("isAb", false));
            bundle.putBoolean("manualSearch", intent.getBooleanExtra("manualSearch", false));
            lastSearch = new Thread("search") {
                @Override
                public void run() {
                    boolean answered = false;
                    try {
                        answered = CalldoradoCommunicationService.exchange(context, bundle);
                        if (!answered) {
                            Logger.error(TAG, "Search failed");
                        }
                    } finally {
                        // The flag reset and the wake-up sit in finally, so waiters on the shared
                        // lock are released even when exchange throws.
                        synchronized (lock) {
                            searchRequestActive = false;
                            lock.notifyAll();
                        }
                    }
                    // The report comes after the lock is released, so the waiting threads are not
                    // held up by it.
                    if (bundle.getBoolean("manualSearch")) {
                        reportManualSearch(answered);
                    }
                }
            };
            lastSearch.start();
        } else if (nextHandler != null) {
            nextHandler.handleIntent(intent);
        }
    }

    /** Tells ManualSearchController, on the main looper, how a manual search ended. */
    private void reportManualSearch(final boolean answered) {
        // The stored answer is read on the worker thread after the exchange, then handed to the
        // main looper together with the outcome.
        final Search search = manager.getClientConfig().getServerSearch();
        new Handler(context.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                ManualSearchController controller = ManualSearchController.getInstance(context);
                // A failed exchange is reported first; an answer whose code is 100 counts as no
                // result; any other answer, including no stored search at all, is accepted.
                if (!answered) {
                    controller.onSearchFailed("ERROR_NETWORK");
                } else if (search != null && search.getCode() == 100) {
                    controller.onSearchFailed("ERROR_SERVER_NO_RESULT");
                } else {
                    controller.onSearchAccepted();
                }
            }
        });
    }
}
