/*
 * Builds and shows an overlay window during a call that is not idle, fills it with a status or a
 * search result, and tears it down when a main-looper handler receives message 1. show creates the
 * layout and its transparent container if they are missing, re-adds the container to the window
 * manager, and attaches a global-layout listener and a swipe gesture. setStatus and
 * showSearchResult update the existing layout; setStatus also makes it visible and arms a delayed
 * hide. The direct, animated, swipe and timed hide paths shown here all end in HideCallback, which
 * drops both views so the next show builds new ones. setStatus, showSearchResult and
 * scheduleAutoHide read the context that show stores, so show must be called first.
 */
package app.ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.calldorado.analytics.CalldoradoStatsReceiver;
import com.calldorado.android.XMLAttributes;
import com.calldorado.android.ui.wic.WICLayout;
import com.calldorado.data.Item;
import com.calldorado.data.Search;

public class WicManager {

    static final String tag = WicManager.class.getSimpleName();

    /**
     * Transparent wrapper that is added to the window manager; here its only child is wicLayout.
     */
    private RelativeLayout container;
    private WICLayout wicLayout;
    private WindowManager windowManager;
    /**
     * Set to true by show and passed by value to WicLayoutListener.
     */
    private boolean attached;
    private WindowManager.LayoutParams layoutParams;
    /**
     * Stored by show; the other public methods dereference it, so they depend on show having run.
     */
    private Context context;

    /**
     * Its callback treats message 1 as the hide command, and every hide request routes through it,
     * so teardown runs on the main thread.
     */
    final Handler handler = new Handler(Looper.getMainLooper(), new HideCallback());

    public final void show(final Context context, final boolean istransparent) {
        this.context = context;
        // Drops the hide messages already queued, and those that queued hide runnables send
        // before the posted removal runs.
        this.handler.removeMessages(1);
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                handler.removeMessages(1);
            }
        });
        attached = true;

        new StringBuilder("INCOMING: ").append(WicManager.tag);
        context.getPackageName();

        // When the phone is idle, no view or window is built, but the context is still stored and
        // pending hide messages are still cleared.
        if (ServiceRegistry.getInstance(context.getApplicationContext()).getPhoneStateData().getPhoneState() == TelephonyManager.CALL_STATE_IDLE) {
            Logger.i(WicManager.tag, "Phone State is IDLE! Not creating the WIC!");
        } else {

            // The layout is reused across shows until HideCallback nulls it; istransparent only
            // takes effect when a new layout is created.
            if (wicLayout == null) {
                wicLayout = new WICLayout(context, istransparent);
            }


            // The layout is detached from any earlier parent before it is added, because a view
            // can have only one parent and addView would throw otherwise.
            if (container == null) {
                container = new RelativeLayout(context);
                container.setBackgroundColor(Color.TRANSPARENT);
                container.getBackground().setAlpha(0);


                try {
                    if (this.wicLayout != null && this.wicLayout.getParent() != null) {
                        ((LinearLayout) this.wicLayout.getParent()).removeView(this.wicLayout);
                    }
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }

                container.addView(this.wicLayout);
            }

            WICLayout.applyPlainStyle();

            // Get the window manager
            windowManager = ((WindowManager) context
                    .getSystemService(Context.WINDOW_SERVICE));

            // Get the gesture detector
            GestureDetector gestureDetector = new GestureDetector(context,
                    new WicGestureListener(context, wicLayout,
                            new WicGestureListener.SwipeCallback() {

                                @Override
                                public void onSwipe() {
                                    hide(false);
                                }
                            }));

            // Full-width overlay window that is also shown above the lock screen
            layoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                            | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                            | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
                            | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                            | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD, android.graphics.PixelFormat.TRANSPARENT);

            try {
                // A container still attached from an earlier show is removed first, so the addView
                // below does not add the same view twice.
                if (this.container.getParent() != null) {
                    windowManager.removeView(container);
                    Logger.d(WicManager.tag, "WIC wm removed");

                }
            } catch (IllegalStateException e) {
                e.printStackTrace();
                Logger.d(WicManager.tag, "Failed to get container parent", e);
            }

            new StringBuilder("Build.VERSION.SDK_INT: ").append(Build.VERSION.SDK_INT).append(", Build.VERSION_CODES.M: 23");
            // From API 23 on, an overlay needs the draw-over-apps permission. Without it no window
            // is added, but the layout listener and the stats call below still run.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                //Build is M or higher
                if (Settings.canDrawOverlays(context)) {
                    //Build is M or higher, and permission is granted to display WIC
                    // Add to the WindowManager

                    try {
                        windowManager.addView(container, layoutParams);

                        Logger.d(WicManager.tag, "Adding wic to wicWm on M");
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                        Logger.d(WicManager.tag, "WIC already added to wicWm", e);
                    } catch (SecurityException e) {
                        e.printStackTrace();
                        Logger.d(WicManager.tag, "Bugged or custom android device. Device reports that we have Overlay permission, but crashes if we make use of the permission", e);
                    }
                } else {
                    //Build is M or higher, but Overlay permission is NOT granted
                    Logger.w(WicManager.tag, "No permissions for drawing WIC ");
                }
            } else {


                // IllegalStateException must be caught before RuntimeException, its superclass; in
                // the reverse order the narrower clause would be unreachable and the code would
                // not compile.
                try {
                    windowManager.addView(container, layoutParams);

                    Logger.d(WicManager.tag, "Adding wic to wicWm");
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                    Logger.d(WicManager.tag, "WIC already added to wicWm", e);
                } catch (RuntimeException e) {

                    e.printStackTrace();
                    Logger.d(WicManager.tag, "Could not read input channel file descriptors from parcel", e);
                }



            }

            final ViewTreeObserver viewTreeObserver = wicLayout.getViewTreeObserver();

            // The listener receives the same window manager, params and views plus this manager,
            // and it fires on each global layout pass of wicLayout.
            viewTreeObserver.addOnGlobalLayoutListener(new WicLayoutListener(context, gestureDetector, windowManager, layoutParams, container, wicLayout, this, attached, viewTreeObserver));

            // The shown event is counted even when the permission check skipped adding the window.
            CalldoradoStatsReceiver.trackWicShown(context);
        }
    }

    /**
     * Hides the WIC, with an animation if requested
     */
    public final void hide(boolean animate) {
        // Without a container or layout, because show never built them or a hide already dropped
        // them, the call does nothing.
        if (container != null && wicLayout != null) {
            if (animate) {
                // An animated hide reaches message 1 only after the animation ends, through
                // HideAnimationListener and then PostHideRunnable.
                LayoutHelper.animateHide(wicLayout, new HideAnimationListener(this));
            } else {
                // Posting a runnable that sends the message queues the hide behind work already
                // posted, and a later show clears it through its own posted removal.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        handler.sendEmptyMessage(1);
                    }
                });

            }
        }

    }

    /**
     * Sets the status and phone number shown in the WIC, makes it visible and schedules it to hide
     *
     * @param status
     * @param phone_nr
     */
    public final void setStatus(
            final String status, final String phone_nr) {

        new StringBuilder("setStatus(status,phone_number): STATUS=").append(status).
                append(" PHONE=").append(phone_nr);

        if (ServiceRegistry.getInstance(context.getApplicationContext()).getPhoneStateData().getPhoneState() == TelephonyManager.CALL_STATE_IDLE) {
            Logger.i(tag, "Phone State is IDLE! Not displaying the WIC!");
            return;
        }

        // Each call arms another delayed message 1 without cancelling earlier ones, so the
        // earliest deadline hides the window and the later messages find a null container.
        if (wicLayout != null) {
            // Always set the appearance and show the view
            makeVisible();
            scheduleAutoHide();


            new StringBuilder("callerFromView:").append(wicLayout.getMainLine());
            wicLayout.setMainLine(status);
            // An empty number or the literal text "null" leaves the phone line empty.
            if (!TextUtils.isEmpty(phone_nr)
                    && !phone_nr.equalsIgnoreCase("null")) {
                wicLayout.setPhone(phone_nr, null);
            } else {
                wicLayout.setPhone("", null);
            }

            WICLayout.applyPlainStyle();

        } else {
            Logger.w(tag, "view was null when trying to display phone_nr and status!");
        }

    }

    public final void showSearchResult(Search search) {
        // The idle check happens before the layout is touched, so nothing is updated once the call
        // has ended.
        if (ServiceRegistry.getInstance(context.getApplicationContext()).getPhoneStateData().getPhoneState() == TelephonyManager.CALL_STATE_IDLE) {
            Logger.i(tag, "Phone State is IDLE! Not displaying the WIC!");
            return;
        }

        search.toString();

        if (this.wicLayout != null) {

            if (ServiceRegistry.getInstance(context.getApplicationContext()).getPhoneStateData().getPhoneState() == TelephonyManager.CALL_STATE_IDLE) {
                Logger.i(tag, "Phone State is IDLE! Not displaying the WIC!");
                return;
            }

            if (search != null && search.toString() != null) {
                new StringBuilder("display WIC search = ").append(search.toString());
            }

            // Only the first item, its first phone and its first address are shown; the list
            // indices are read without size checks, so at least one item with at least one phone
            // is required.
            Item item = search.getItems().get(0);

            new StringBuilder("setting wic name1 item.getName() = ").append(item.getName());
            // A missing or empty name falls back to the app's default caller name.
            String name = (item != null) && (item.getName() != null) && (!item.getName().isEmpty())
                    ? item.getName() : AppConstants.getInstance().defaultCallerName;
            this.wicLayout.setMainLine(name);
            String phoneNumber = "";
            if (item.getPhones().get(0).getNumber() != null)
                phoneNumber = "" + item.getPhones().get(0).getNumber();
            this.wicLayout.setPhone(phoneNumber, search);
            this.wicLayout.setResult(search);
            String location = "";
            // The place is city and country joined by ", " when both are present, for example
            // "Oslo, Norway"; either one alone is shown alone, and with neither the place stays
            // empty.
            if ((item != null) && (item.getPhones().size() > 0) && (item.hasAddress())) {
                if ((item.getAddresses().get(0).getCity() != null) && (!item.getAddresses().get(0).getCity().equals(""))) {
                    Logger.d(tag, "Retrieving city from Item: " + item.getAddresses().get(0).getCity());
                    location = location + item.getAddresses().get(0).getCity();
                }
                if ((item.getAddresses().get(0).getCountry() != null) && (!item.getAddresses().get(0).getCountry().equals(""))) {
                    Logger.d(tag, "Retrieving country from Item: " + item.getAddresses().get(0).getCountry());
                    if (!location.isEmpty())
                        location = location + ", ";
                    location = location + item.getAddresses().get(0).getCountry();
                }
            }
            this.wicLayout.setPlace(location);
            // A source of "contact" or "contacts" gets the contact and identified styles, any
            // other non-empty source gets the identified style, and an empty source keeps the
            // plain style. Each branch reapplies the plain style first.
            if (("contact".equals(item.getSource())) || ("contacts".equals(item.getSource()))) {
                WICLayout.applyPlainStyle();
                WICLayout.applyContactStyle();
                AppConstants.getInstance();
                WICLayout.applyIdentifiedStyle();
            } else if (!item.getSource().equals("")) {
                WICLayout.applyPlainStyle();
                WICLayout.applyIdentifiedStyle();
            } else {
                WICLayout.applyPlainStyle();
            }

        }
    }

    /**
     * isShown is also false when an ancestor is hidden or the view is not attached, so
     * setVisibility can run on an already visible container. This method only ever makes the
     * container visible.
     */
    public final void makeVisible() {
        if (container != null) {
            if (!container.isShown()) {
                container.setVisibility(View.VISIBLE);
            }
        }
    }

    public final void scheduleAutoHide() {

        new StringBuilder("Show WIC in ").append(XMLAttributes.getInstance(context.getApplicationContext()).getWicHideSeconds()).append(" s");
        // The delay is read when the posted runnable runs, not when it is scheduled: a nonzero
        // client-config delay in seconds wins over the XML setting. For example, a value of 5
        // queues message 1 to arrive after 5000 ms.
        handler.post(new Runnable() {
            @Override
            public void run() {

                int autoHideValueFromPrefs = ServiceRegistry.getInstance(context).getClientConfig().getWicHideDelay();
                // A configured delay of 0 falls back to the XML hide seconds.
                if (autoHideValueFromPrefs == 0) {

                    handler.sendEmptyMessageDelayed(1, XMLAttributes.getInstance(context.getApplicationContext()).getWicHideSeconds() * 1000L);
                    new StringBuilder("Show WIC (XML) in ").append(XMLAttributes.getInstance(context.getApplicationContext()).getWicHideSeconds()).append(" s");
                } else {

                    handler.sendEmptyMessageDelayed(1, ServiceRegistry.getInstance(context).getClientConfig().getWicHideDelay() * 1000L);
                    new StringBuilder("Show WIC (PREFERENCE) in ").append(ServiceRegistry.getInstance(context).getClientConfig().getWicHideDelay()).append(" s");
                }
            }
        });
    }

    /**
     * Message 1 hides both views, removes the window and drops them, so the next show builds new
     * ones. It returns false for other messages and when the container is already null.
     */
    final class HideCallback implements Handler.Callback {
        @Override
        public boolean handleMessage(Message msg) {
            boolean result;
            if (msg.what == 1) {
                result = true;
            } else {
                result = false;
            }

            new StringBuilder("hide:").append(result ? "true" : "false");

            boolean handled = false;
            // Both views are set to GONE and then nulled, so hide() does nothing afterwards and
            // the next show() rebuilds them.
            if (result && container != null) {
                if (wicLayout != null) {
                    wicLayout.setVisibility(View.GONE);
                    wicLayout = null;
                }

                container.setVisibility(View.GONE);
                // The container leaves the window manager, so no empty window stays attached.
                if (container.getParent() != null) {
                    windowManager.removeView(container);
                }
                container = null;
                handled = true;
            }
            // Returning false passes the message on to the handler's own handleMessage.
            return handled;
        }
    }
}
