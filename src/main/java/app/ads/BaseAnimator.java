/*
 * Exposes only the duration, start and end notification of a ValueAnimator. Subclasses in the
 * package reach the wrapped animator through the field to add their own listeners.
 */
package app.ads;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;

/** A small wrapper over an android.animation.ValueAnimator: duration, start, end listener. */
public class BaseAnimator {
    public interface AnimationEndListener {
        void onAnimationEnd();
    }

    final ValueAnimator animator;

    BaseAnimator(ValueAnimator animator) {
        this.animator = animator;
    }

    /**
     * Each call adds one more listener, and none is ever removed. onAnimationEnd also fires after
     * a cancel, so the listener runs then too.
     */
    public final void addListener(final AnimationEndListener listener) {
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public final void onAnimationEnd(Animator animation) {
                listener.onAnimationEnd();
            }
        });
    }

    /**
     * Returns this, so the duration can be set in the same expression as start.
     */
    public final BaseAnimator setDuration(long duration) {
        animator.setDuration(duration);
        return this;
    }

    public final void start() {
        animator.start();
    }
}
