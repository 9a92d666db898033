/*
 * Handles flings on the overlay. Only a mostly horizontal fling is consumed: it starts a slide-out
 * animation through LayoutHelper, and the animation's end callback tells the SwipeCallback to
 * dismiss. Returning false for any other fling leaves it to other handlers.
 */
package app.ads;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.calldorado.android.ui.wic.WICLayout;

/**
 * Takes only sideways flings: the overlay slides out and the callback dismisses it. Every other
 * gesture is left to the drag code of WicTouchListener.
 */
public class WicGestureListener extends GestureDetector.SimpleOnGestureListener {
    private final WICLayout wicLayout;
    private final SwipeCallback callback;

    public interface SwipeCallback {
        void onSwipe();
    }

    public WicGestureListener(Context context, WICLayout wicLayout, SwipeCallback callback) {
        this.wicLayout = wicLayout;
        this.callback = callback;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // A tie counts as vertical, so velocities 300 and -300 return false.
        if (Math.abs(velocityX) <= Math.abs(velocityY)) {
            return false;
        }
        // velocityX < 0 passes true for a leftward fling, so the slide direction follows the
        // fling.
        LayoutHelper.animateSwipeOut(wicLayout, velocityX < 0, new LayoutHelper.AnimationEndCallback() {
            @Override
            public void onAnimationEnd() {
                callback.onSwipe();
            }
        });
        return true;
    }
}
