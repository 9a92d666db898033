/*
 * Wraps ObjectAnimator.ofFloat in BaseAnimator; a single value animates from the property's
 * current value, and two or more values are played in order.
 */
package app.ads;

import android.animation.ObjectAnimator;

/** Animates a float property of a target (e.g. a view's "translationY"). */
public final class PropertyAnimator extends BaseAnimator {
    private PropertyAnimator(ObjectAnimator animator) {
        super(animator);
    }

    public static PropertyAnimator ofFloat(Object target, String property, float[] values) {
        return new PropertyAnimator(ObjectAnimator.ofFloat(target, property, values));
    }
}
