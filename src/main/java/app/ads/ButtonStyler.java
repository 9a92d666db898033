/*
 * Uses the button's current background as the ripple's content, so the old look stays. With no
 * mask layer, the ripple is clipped to that content.
 */
package app.ads;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.RippleDrawable;
import android.view.View;

/** Gives a button a touch ripple in the given colour over its current background. */
public final class ButtonStyler {
    public final void applyRipple(Context context, View button, int rippleColor) {
        button.setBackground(new RippleDrawable(ColorStateList.valueOf(rippleColor), button.getBackground(), null));
    }
}
