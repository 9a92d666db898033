/*
 * Keeps the most recent device location in static fields and refreshes it at most once every
 * fifteen minutes by registering a one-shot listener with the best permitted provider. Callers
 * read the cached value through getLastLocation, which does not wait for a fix. The refresh
 * timestamp, the cached location and the pending listener are shared by all callers. The two call
 * helpers turn call details into a label string and a zone number.
 */
package app.ads;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

public class LocationHelper {
    private static final String TAG = LocationHelper.class.getSimpleName();
    /**
     * Set both when a request is registered and when a fix arrives, so the throttle counts from
     * whichever happened last; starting at 0 lets the first call through.
     */
    private static long lastFixTime = 0L;
    private static Location lastLocation = null;
    private static LocationListener pendingListener = null;

    public static Location getLastLocation() {
        return lastLocation;
    }

    public static void refreshLocation(Context context) {

        if(context == null) {
            return;
        }

        // Refresh at most every 15 minutes
        if (lastFixTime + 900000L > System.currentTimeMillis()) {
            return;
        }

        synchronized (context) {

            if (lastFixTime + 900000L > System.currentTimeMillis()) {
                return;
            }

            boolean canCoarse;
            boolean canFine;
            try {
                canCoarse = context
                        .checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED;
                canFine = context
                        .checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED;
            } catch (Exception e) {
                // The permission check failed, give up quietly
                return;
            }

            if (!canCoarse && !canFine) {
                return;
            }

            final LocationManager locationManager =
                    (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

            if (locationManager != null) {
                Criteria criteria = new Criteria();
                criteria.setCostAllowed(false);
                String provider = null;

                try {
                    // Coarse accuracy is tried first; fine accuracy is only tried when coarse
                    // yields no enabled provider and fine permission is held. Cost is disallowed
                    // in both cases.
                    if (canCoarse) {
                        criteria.setAccuracy(Criteria.ACCURACY_COARSE);
                        provider = locationManager
                                .getBestProvider(criteria, true);
                    }

                    if (provider == null && canFine) {
                        criteria.setAccuracy(Criteria.ACCURACY_FINE);

                        provider = locationManager
                                .getBestProvider(criteria, true);
                    }
                } catch (NullPointerException e) {
                    // Returning here, like finding no provider below, leaves lastFixTime
                    // unchanged, so the next call retries at once.
                    return;
                }

                if (provider != null) {
                    lastFixTime = System.currentTimeMillis();
                    // A listener from an earlier refresh that never got a fix is dropped first.
                    if (pendingListener != null) {
                        locationManager.removeUpdates(pendingListener);
                    }
                    // Zero time and distance ask for updates as soon as possible; callbacks run on
                    // the main looper, and the listener unregisters itself after the first fix, a
                    // disabled provider or any status change.
                    locationManager.requestLocationUpdates(provider, 0, 0,
                            pendingListener = new LocationListener() {
                                public void onLocationChanged(Location location) {
                                    lastLocation = location;
                                    lastFixTime = System.currentTimeMillis();
                                    locationManager.removeUpdates(this);
                                }

                                // No fix is stored here, so lastLocation keeps any older value.
                                public void onProviderDisabled(String provider) {

                                    locationManager.removeUpdates(this);
                                }

                                public void onProviderEnabled(String provider) {
                                }

                                public void onStatusChanged(String provider, int status,
                                                            Bundle extras) {

                                    locationManager.removeUpdates(this);
                                }
                            }, context.getMainLooper());
                }
            }
        }
    }

    /**
     * Call type 2 maps to one label and every other value to the second.
     */
    public static String getCallLabel(int callType) {
        if (callType == 2) {
            return "completed_in_phonebook_business_bottom";
        } else {
            return "missed_not_in_phonebook_unknown_bottom";
        }
    }

    /**
     * Starts at zone 2 and overrides it: a missing result gives 6, a missed call with a result
     * gives 3 for type 2, and for type 3 gives 5 for a business or 4 otherwise; any other call
     * type gives 6. Example: type 3, with a result, missed, not a business, returns 4. Missing
     * keys read as 0 or false, so an empty bundle returns 6.
     */
    public static int classifyCall(Bundle bundle) {
        final int callType = bundle.getInt("callType");
        final boolean isBusiness = bundle.getBoolean("isBusiness");
        final boolean isInContacts = bundle.getBoolean("isInContacts");
        final boolean missedCall = bundle.getBoolean("missedCall");
        final boolean hasResult = bundle
                .getBoolean("hasResult");

        int zone = 2;
        switch (callType) {
            case 2:
                if (hasResult) {
                    if (missedCall) {
                        zone = 3;
                    }
                } else {
                    zone = 6;
                }
                break;

            case 3:
                if (hasResult) {
                    if (missedCall) {
                        zone = isBusiness ? 5 : 4;
                    }
                } else {
                    zone = 6;
                }
                break;

            default:
                zone = 6;
                break;
        }
        return zone;
    }
}
