/*
 * Positions the floating WIC window once, after its first layout pass has given the layout a real
 * height, then attaches a touch listener and unregisters itself. The client config decides the
 * placement. When the saved position is used, the window goes at the stored Y, or the lockscreen Y
 * on M and later while the keyguard restricts input. Otherwise it is placed at the top, in the
 * center, or at the bottom.
 */
package app.ads;

import android.app.KeyguardManager;
import android.content.Context;
import android.os.Build;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.calldorado.android.XMLAttributes;
import com.calldorado.android.ui.wic.WICLayout;

public final class WicLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    private WICLayout wicLayout;
    private WindowManager windowManager;
    private WindowManager.LayoutParams layoutParams;
    private RelativeLayout container;
    private Context context;

    private ViewTreeObserver layoutObserver;
    private final GestureDetector gestureDetector;
    private WicManager wicManager;
    /**
     * Cleared on the first handled layout, so later layout passes skip the positioning.
     */
    private boolean firstLayout;


    public WicLayoutListener(Context context, GestureDetector gestureDetector, WindowManager windowManager, WindowManager.LayoutParams layoutParams, RelativeLayout relativeLayout, WICLayout wicLayout, WicManager wicManager, boolean firstLayout, ViewTreeObserver viewTreeObserver) {
        this.context = context;
        this.gestureDetector = gestureDetector;
        this.windowManager = windowManager;
        this.layoutParams = layoutParams;
        this.container = relativeLayout;
        this.wicLayout = wicLayout;
        this.wicManager = wicManager;
        this.firstLayout = firstLayout;
        this.layoutObserver = viewTreeObserver;
    }

    @Override
    public final void onGlobalLayout() {

        // Runs only when a layout exists and this is still the first pass; the flag is cleared
        // before any work.
        if (!(this.wicLayout == null || !this.firstLayout)) {
            this.firstLayout = false;
            WindowManager wm = this.windowManager;
            WindowManager.LayoutParams lp = this.layoutParams;
            RelativeLayout container = this.container;
            WICLayout wicLayout = this.wicLayout;
            Context context = this.context;

            Display display = wm.getDefaultDisplay();
            int height = display.getHeight();
            display.getWidth();
            // Read here because the layout has only been measured by the time this callback runs;
            // the bottom offset below needs it.
            int wicHeight = wicLayout.getHeight();
            new StringBuilder("isCfgWindowLastLocationSetFromWIC() = ").append(ServiceRegistry.getInstance(context.getApplicationContext()).getClientConfig().isCfgWindowLastLocationSetFromWIC());

            KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
            boolean inKeyguardRestrictedInputMode = keyguardManager.inKeyguardRestrictedInputMode();
            boolean useSavedPosition;

            // The saved position is ignored on JELLY_BEAN_MR2, even when the config says it was
            // set from the WIC.
            if (Build.VERSION.SDK_INT != Build.VERSION_CODES.JELLY_BEAN_MR2 && (ServiceRegistry.getInstance(context.getApplicationContext()).getClientConfig().isCfgWindowLastLocationSetFromWIC())) {
                useSavedPosition = true;
            } else {
                useSavedPosition = false;
            }

            if (useSavedPosition) {

                int windowY, lockscreenY;
                lp.gravity = Gravity.TOP;
                // The separate lockscreen Y applies only on M and later while the keyguard
                // restricts input; in every other case the normal saved Y is used.
                if (inKeyguardRestrictedInputMode && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    lockscreenY = ServiceRegistry.getInstance(context.getApplicationContext()).getClientConfig().getLockscreenWindowY();
                    windowY = lockscreenY;
                } else {
                    windowY = ServiceRegistry.getInstance(context.getApplicationContext()).getClientConfig().getWindowY();
                }
                lp.y = windowY;
            } else {
                int position = ServiceRegistry.getInstance(context.getApplicationContext()).getClientConfig().getWindowPosition();
                if (position == XMLAttributes.WindowPosition.BOTTOM.getValue()) {
                    lp.gravity = Gravity.TOP;
                    // place the window at the bottom by offsetting it from the top
                    int bottomY = height - (ScreenUtils.getStatusBarHeight(context) + wicHeight);
                    // With a display height of 1920, a status bar of 72 and a WIC height of 400, y
                    // = 1920 − (72 + 400) = 1448.
                    lp.y = bottomY;
                } else if (position == XMLAttributes.WindowPosition.CENTER.getValue()) {
                    lp.gravity = Gravity.CENTER;
                } else {
                    // Top and any unrecognized position keep whatever lp.y already holds.
                    lp.gravity = Gravity.TOP;
                }
            }

            // Applies the new gravity and y to the window that is already attached.
            wm.updateViewLayout(container, lp);

            LayoutHelper.updateWicLayout(wicLayout);
            // The touch listener shares the same LayoutParams object, so it starts moving the
            // window from the position set here.
            container.setOnTouchListener(new WicTouchListener(this.context, this.gestureDetector, this.windowManager, this.layoutParams, this.container, this.wicLayout, wicManager));
        }
        // Unregistering happens even when positioning was skipped; isAlive is checked first
        // because a dead ViewTreeObserver throws on removal, and the renamed removal method exists
        // only from JELLY_BEAN.
        if (this.layoutObserver != null && this.layoutObserver.isAlive()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                this.layoutObserver.removeOnGlobalLayoutListener(this);
            } else {
                this.layoutObserver.removeGlobalOnLayoutListener(this);
            }
        }
    }

}
