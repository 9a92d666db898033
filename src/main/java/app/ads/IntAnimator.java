/*
 * Adds integer ranges and per-frame callbacks to BaseAnimator. The wrapped animator is also
 * exposed as a one-element array, so listeners can read the current value through it.
 */
package app.ads;

import android.animation.ValueAnimator;

/** Animates between int values; values[0].getAnimatedValue() is the current Integer on each update. */
public final class IntAnimator extends BaseAnimator {
    public interface IntAnimatorListener {
        void onAnimationUpdate(IntAnimator intAnimator);
    }

    /**
     * Always of length one. values[0] is the same animator BaseAnimator wraps, so reading it
     * during a frame gives that frame's value.
     */
    public final ValueAnimator[] values;

    private IntAnimator(ValueAnimator animator) {
        super(animator);
        values = new ValueAnimator[]{animator};
    }

    public static IntAnimator ofInt(int... values) {
        return new IntAnimator(ValueAnimator.ofInt(values));
    }

    public final void addUpdateListener(final IntAnimatorListener listener) {
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public final void onAnimationUpdate(ValueAnimator animation) {
                // The listener gets this wrapper, not the raw ValueAnimator, so it reads the value
                // through values[0].
                listener.onAnimationUpdate(IntAnimator.this);
            }
        });
    }
}
