package com.flurry.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for Flurry's analytics agent (com.flurry.android.FlurryAgent): no network. build()
 * keeps the API key and the listener; onStartSession tells that listener on the main looper, once
 * an agent with a key was built.
 */
public final class FlurryAgent {

    private static String apiKey;
    private static FlurryAgentListener listener;

    public static void onStartSession(final Context context) {
        final FlurryAgentListener sessionListener = listener;
        if (apiKey != null && sessionListener != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    sessionListener.onSessionStarted();
                }
            });
        }
    }

    public static final class Builder {

        private FlurryAgentListener listener;

        /**
         * The stand-in writes no log.
         */
        public Builder withLogEnabled(final boolean logEnabled) {
            return this;
        }

        public Builder withListener(final FlurryAgentListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * The context is ignored and nothing starts or reports, whereas Flurry's build initialises
         * its agent with this key.
         */
        public void build(final Context context, final String apiKey) {
            FlurryAgent.apiKey = apiKey;
            FlurryAgent.listener = listener;
        }
    }
}
