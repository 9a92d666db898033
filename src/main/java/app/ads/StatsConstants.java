/*
 * Holds the stat event names as compile-time string constants; the private constructor means the
 * class is never instantiated.
 */
package app.ads;

/** Names of the stats CalldoradoStatsReceiver records. */
public final class StatsConstants {
    public static final String WIC_FLING = "wic_fling";
    public static final String WIC_MOVED = "wic_moved";
    public static final String HIDDEN_CLICK = "aftercall_hidden_click";
    public static final String CLOSE_CLICK = "aftercall_close_click";
    public static final String LOADER_NULL = "ad_loader_null";
    public static final String CALL_IDLE = "call_idle";
    public static final String SEARCH_NOT_SHOWN = "search_not_shown";
    public static final String CALL_ENDED = "call_ended";
    public static final String CALL_WITHOUT_NUMBER = "call_without_number";
    public static final String CALL_STARTED = "call_started";
    public static final String AFTERCALL_STARTED = "aftercall_started";
    public static final String AFTERCALL_NOT_SHOWN = "aftercall_not_shown";
    public static final String WIC_SHOWN = "wic_shown";
    public static final String SDK_SWITCHED_OFF = "sdk_switched_off";
    public static final String POWER_CONNECTED = "power_connected";
    /**
     * This is the only value here that ends in an underscore.
     */
    public static final String AD_FLAG = "ad_flag_";

    private StatsConstants() {
    }
}
