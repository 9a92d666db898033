/*
 * A started service that logs each start request and stops itself at once; binding returns no
 * interface.
 */
package com.calldorado.android;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import app.ads.Logger;

/**
 * Stand-in for the Google sign-in/sync service that InitSdkHandler starts once the client has a
 * sync user id (ClientConfig.getSuid() not "0"). The Google service is not part of this build: this
 * one only lets the start run; it records the start and stops itself.
 */
public class GoogleSyncService extends Service {
    private static final String TAG = GoogleSyncService.class.getSimpleName();

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        Logger.debug(TAG, "Sync requested; no Google sync in this build");
        // stopSelf(startId) stops only if no later start has arrived since, so overlapping starts
        // don't cut one another short.
        stopSelf(startId);
        // Not sticky: the system does not recreate the service after killing it.
        return START_NOT_STICKY;
    }

    @Override
    public final IBinder onBind(Intent intent) {
        return null;
    }
}
