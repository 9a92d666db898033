/*
 * Builds each effect as an ObjectAnimator on alpha or horizontal translation and starts it through
 * one helper. The helper adds the end callback only when one is given, and every animation runs
 * for the same fixed duration.
 */
package app.ads;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.view.View;

/**
 * The overlay's animations. They run on android.animation, so they also end for a view that has
 * no window.
 */
final class LayoutHelper {
    /**
     * Milliseconds, shared by all four animations.
     */
    private static final long DURATION = 300;

    interface AnimationEndCallback {
        void onAnimationEnd();
    }

    /** Fades the overlay out, then calls back. */
    static void animateHide(View view, AnimationEndCallback callback) {
        // With a single value, ofFloat starts from the property's current value, so a half-faded
        // overlay fades on from where it is.
        start(ObjectAnimator.ofFloat(view, View.ALPHA, 0f), callback);
    }

    /** Slides the overlay out to one side, then calls back. */
    static void animateSwipeOut(View view, boolean toLeft, AnimationEndCallback callback) {
        // The width is read when the animator is built, so a 400 px view sliding left ends at
        // -400. A view that is not laid out yet has width 0 and does not move.
        start(ObjectAnimator.ofFloat(view, View.TRANSLATION_X, toLeft ? -view.getWidth() : view.getWidth()), callback);
    }

    /** Slides a dragged overlay back into place. */
    static void animateBack(View view) {
        // Starts from the current drag offset and ends at 0, with no callback.
        start(ObjectAnimator.ofFloat(view, View.TRANSLATION_X, 0f), null);
    }

    /** Fades the overlay in once it is placed. */
    static void updateWicLayout(View view) {
        start(ObjectAnimator.ofFloat(view, View.ALPHA, 1f), null);
    }

    /**
     * The callback also runs after a cancel, since onAnimationEnd follows onAnimationCancel. Each
     * call builds a new animator.
     */
    private static void start(ObjectAnimator animator, final AnimationEndCallback callback) {
        if (callback != null) {
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    callback.onAnimationEnd();
                }
            });
        }
        animator.setDuration(DURATION).start();
    }
}
