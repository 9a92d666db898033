package com.flurry.android;

/**
 * Stand-in for Flurry's com.flurry.android.FlurryAgentListener.
 */
public interface FlurryAgentListener {

    void onSessionStarted();
}
