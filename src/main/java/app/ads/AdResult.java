package app.ads;

import android.content.Context;

import com.calldorado.android.ad.AdLoadingService;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.List;

/**
 * A helper class containing objects for each the current ad profile, the current ad loader and a
 * result, ie where there is an ad available/should be loaded.
 */
public final class AdResult implements Comparable {

    /**
     * The ad profile.
     */
    private AdProfile mAdProfile;

    /**
     * The initiator of this ad load.
     */
    private LoadTrigger mLoadedFrom;

    /**
     * The ad loader that produced this result.
     */
    private ViewAdLoader mAdLoader;

    /**
     * If there is an ad available or not.
     */
    private boolean mFill;

    /**
     * The priority/rank of the ad loader. Used to compare different results' priority.
     */
    private int mPriority;

    /**
     * The loading time in ms.
     */
    private long mTimeStamp;

    /**
     * The nofill cause in String representation
     */
    private String nofillCause;

    @Override
    public String toString() {
        return "AdResultSet" +
                "{" +
                "adLoader=" + mAdLoader +
                ", fill=" + mFill +
                ", priority=" + mPriority +
                ", timeStamp=" + mTimeStamp +
                ", profileModel=" + mAdProfile +
                ", loadedFrom=" + mLoadedFrom +
                "}";
    }

    /**
     * Multi-line debug text. Loader, profile and trigger must be non-null or this throws. The
     * timeout is shown in whole seconds, so 12500 ms prints as "12sec.". The "S" field prints
     * milliseconds unpadded.
     */
    public String describe(Context ctx) {

        Timestamp timestamp = new Timestamp(mTimeStamp);
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss:S");

        String nofillCauseStr = (nofillCause != null) ? (",\n     nofill cause=" + nofillCause)
                : "";

        return "AdResultSet" +
                "{" +
                "\n    hashCode=" + (hashCode()) +
                ",\n     provider=" + mAdLoader.zoneId +
                ",\n     fill=" + mFill + nofillCauseStr +
                ",\n     priority=" + mPriority +
                ",\n     click zone=" + mAdProfile.getClickZone() +
                ",\n     loaded from=" + mLoadedFrom.toString() +
                ",\n     timestamp=" + sdf.format(timestamp) +
                ",\n     ad timeout=" + (mAdProfile.getTimeout(ctx, mLoadedFrom) / 1000L) + "sec." +
                "\n}";
    }

    /**
     * Expired once the load time plus the profile's timeout for this trigger is reached. Loaded at
     * 1000 with a 30000 ms timeout, it is expired from 31000 on. Without a profile it never
     * expires.
     */
    public boolean isExpired(AdLoadingService mAdLoadingService) {
        boolean isExpired = false;
        if (mAdProfile != null) {
            isExpired = (mTimeStamp + mAdProfile.getTimeout(mAdLoadingService, mLoadedFrom))
                    <= System.currentTimeMillis();
        }
        return isExpired;
    }

    public LoadTrigger getLoadedFrom() {
        return mLoadedFrom;
    }

    public AdProfile getProfileModel() {
        return mAdProfile;
    }

    /**
     * Returns the time stamp of this result.
     *
     * @return milliseconds since January 1, 1970 UTC
     */
    public long getTimeStamp() {
        return mTimeStamp;
    }

    /**
     * nofillCause starts null and is only set through setNofillCause.
     */
    public AdResult(ViewAdLoader adLoader, boolean fill, long timeStamp, int priority,
            AdProfile
                    model, LoadTrigger loadedFrom) {
        mAdLoader = adLoader;
        mAdProfile = model;
        mFill = fill;
        mTimeStamp = timeStamp;
        mPriority = priority;
        mLoadedFrom = loadedFrom;
    }

    public ViewAdLoader getAdLoader() {
        return mAdLoader;
    }

    public boolean isFill() {
        return mFill;
    }

    public int getPriority() {
        return mPriority;
    }


    public void setNofillCause(String cause) {
        this.nofillCause = cause;
    }

    /**
     * Compares the priority of this object with that of the given object.
     *
     * @param o the object to compare with in respect of an object enclosing a priority (eg
     *          {@link #mPriority}).
     * @return < 0 if this object's priority is lower than the given object's priority, > 0 if
     * this object's priority is higher than the given object's priority, ==0 if the priorities
     * are equal.
     */
    @Override public int compareTo(Object o) {
        // Priorities must differ by less than the int range, or the subtraction overflows and
        // flips the sign. A non-AdResult argument throws ClassCastException.
        return this.mPriority - ((AdResult) o).mPriority;
    }

    /**
     * An enum holding information about what triggered the ad loading, eg a call or a reboot.
     */
    public enum LoadTrigger {
        /**
         * Constant names are lowercased into stats event ids, so CALL yields
         * "waterfall_start_call". Renaming a constant changes the tracked event names.
         */
        INIT_SDK,
        REBOOT,
        UPGRADE,
        CALL,
        TIMER,
        SEARCH,
        RECOVERED;

        /**
         * Key-values sent with an ad request, keys and values alternately: the trigger itself.
         */
        public List<String> getKeyValues() {
            return Arrays.asList("trigger", toString().toLowerCase());
        }
    }
}
