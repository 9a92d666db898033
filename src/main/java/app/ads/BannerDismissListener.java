/*
 * Animation-end callback that finishes a banner's slide-out by hiding the banner and detaching it
 * from the parent it was added to.
 */
package app.ads;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

final class BannerDismissListener implements BaseAnimator.AnimationEndListener {
    final LinearLayout banner;
    final ViewGroup parent;
    final BannerHelper.DismissCallback callback = null;

    BannerDismissListener(LinearLayout linearLayout, ViewGroup viewGroup) {
        this.banner = linearLayout;
        this.parent = viewGroup;
    }

    @Override
    public final void onAnimationEnd() {
        // GONE comes first so the banner stops taking space before it is removed.
        this.banner.setVisibility(View.GONE);
        this.parent.removeView(this.banner);
    }
}
