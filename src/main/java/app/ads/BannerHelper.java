/*
 * Builds a dark top banner with a text label, and optionally an action button, and shows it inside
 * a RelativeLayout. The banner is added above the visible area through a negative top margin. It
 * slides down as that margin is animated to zero. After 3.5 seconds it slides back up through
 * translationY, and BannerDismissListener removes it when that ends. showBanner and
 * showActionBanner share createBannerLayout and animateBannerIn and differ only in the button.
 * Both post to a new Handler, so they must run on a thread with a Looper, normally the UI thread.
 */
package app.ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calldorado.android.XMLAttributes;
import com.calldorado.android.ui.CallerIdActivity;

import java.util.Locale;

public final class BannerHelper {
	public interface DismissCallback {
	}

	public final static void showBanner(Context context, final RelativeLayout layout, String str) {
        final LinearLayout banner = createBannerLayout(context, layout, str);

        layout.addView(banner);
        animateBannerIn(banner);
        // The delayed dismissal reads banner.getHeight() when it runs, after layout, so a
        // translationY of minus the height lifts the whole banner out of view; e.g. a 100 px
        // banner moves to -100.
        new Handler().postDelayed(new Runnable() {
   	     	@Override
            public final void run() {
   	     		PropertyAnimator animation = PropertyAnimator.ofFloat(banner, "translationY", new float[]{-((float) banner.getHeight())});
                animation.addListener(new BannerDismissListener(banner, layout));
                animation.setDuration(250).start();
   	     	}
        }, 3500L);
    }

    public final static void showActionBanner(CallerIdActivity callerIdActivity, final RelativeLayout parent, String str, final ActionListener listener) {
        final LinearLayout banner = createBannerLayout(callerIdActivity, parent, str);
        Button button = new Button(callerIdActivity);
        // Centred vertically, matching the banner's own vertical centering.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER_VERTICAL;
        button.setLayoutParams(layoutParams);
        // setAllCaps is only called where the platform provides it, API 14 and up.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            button.setAllCaps(true);
        } else {
            button.getText();
            Locale.getDefault();
        }
        ScreenUtils.styleButton(callerIdActivity, button);
        // Zeroing both the widget and the view minimums lets the button shrink to its text plus
        // the padding below, so it fits inside the fixed banner height.
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        button.setMinHeight(0);
        button.setMinimumHeight(0);
        int verticalPadding = ScreenUtils.toPx(10, callerIdActivity);
        int horizontalPadding = ScreenUtils.toPx(15, callerIdActivity);
        button.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);
        button.setText(AppConstants.getInstance().actionButtonText);
        button.setTextColor(XMLAttributes.getInstance(callerIdActivity).getButtonTextColor());
        button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16.0f);
        // A tap runs the caller's action first, then starts the same 250 ms slide-up that the
        // timer uses.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                listener.onAction();
                PropertyAnimator animation = PropertyAnimator.ofFloat(banner, "translationY", new float[]{-((float) banner.getHeight())});
                animation.addListener(new BannerDismissListener(banner, parent));
                animation.setDuration(250).start();
            }
        });
        // The button is appended after the weighted text, so it sits at the right end of the row.
        banner.addView(button);
        parent.addView(banner);
        animateBannerIn(banner);
        new Handler().postDelayed(new Runnable() {
            @Override
            public final void run() {
                PropertyAnimator animation = PropertyAnimator.ofFloat(banner, "translationY", new float[]{-((float) banner.getHeight())});
                animation.addListener(new BannerDismissListener(banner, parent));
                animation.setDuration(250).start();
            }
        }, 3500L);
    }

    /**
     * Returns the banner unattached; callers add it to the parent themselves before animating,
     * because animateBannerIn works on the layout params set here.
     */
    private static LinearLayout createBannerLayout(Context context, RelativeLayout layout, String str) {
        LinearLayout layout2 = new LinearLayout(context);
        // The same value is both the banner height and the starting negative margin, e.g. 100
        // gives a 100-high banner whose top starts at -100, fully above the parent's top edge.
        int actionBarHeight = ScreenUtils.toPx(50, context);
        if (layout instanceof RelativeLayout) {
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, actionBarHeight);
            // Starts hidden above the top edge and slides in
            layoutParams.setMargins(0, -actionBarHeight, 0, 0);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
            layout2.setLayoutParams(layoutParams);
        }
        layout2.setOrientation(LinearLayout.HORIZONTAL);
        layout2.setGravity(Gravity.CENTER_VERTICAL);
        layout2.setBackgroundColor(Color.parseColor("#4D5161"));
        TextView textView = new TextView(context);
        // Width 0 with weight 1 makes the text take all the horizontal space the button leaves.
        android.widget.LinearLayout.LayoutParams layoutParams2 = new android.widget.LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams2.weight = 1.0f;
        textView.setLayoutParams(layoutParams2);
        textView.setPadding(ScreenUtils.toPx(15, context), 0, ScreenUtils.toPx(15, context), 0);
        textView.setText(str);
        textView.setTextColor(Color.WHITE);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16.0f);
        layout2.addView(textView);
        return layout2;
    }

    /**
     * Slides the banner in by animating its top margin from its current value (the negative height
     * set in createBannerLayout) to 0 over 250 ms. Only RelativeLayout, LinearLayout and
     * FrameLayout params are animated; with any other params the banner is just made visible where
     * it is.
     */
    private static void animateBannerIn(final LinearLayout banner) {
        banner.setVisibility(View.VISIBLE);
        ViewGroup.MarginLayoutParams marginLayoutParams = null;
        if (banner.getLayoutParams() instanceof RelativeLayout.LayoutParams) {
            marginLayoutParams = (RelativeLayout.LayoutParams) banner.getLayoutParams();
        } else if (banner.getLayoutParams() instanceof android.widget.LinearLayout.LayoutParams) {
            marginLayoutParams = (android.widget.LinearLayout.LayoutParams) banner.getLayoutParams();
        } else if (banner.getLayoutParams() instanceof android.widget.FrameLayout.LayoutParams) {
            marginLayoutParams = (android.widget.FrameLayout.LayoutParams) banner.getLayoutParams();
        }
        if (marginLayoutParams != null) {
            final ViewGroup.MarginLayoutParams finalMarginLayoutParams = marginLayoutParams;
            IntAnimator animator = IntAnimator.ofInt(marginLayoutParams.topMargin, 0);
            animator.addUpdateListener(new IntAnimator.IntAnimatorListener() {
                @Override
                public final void onAnimationUpdate(IntAnimator intAnimator) {
                    Integer num;
                    ViewGroup.MarginLayoutParams marginLayoutParams = finalMarginLayoutParams;
                    // The animated value comes from the animator's first value holder.
                    if (intAnimator.values == null || intAnimator.values.length <= 0) {
                        num = null;
                    } else {
                        num = (Integer) intAnimator.values[0].getAnimatedValue();
                    }
                    marginLayoutParams.topMargin = num.intValue();
                    // Editing the params object in place does not trigger a layout pass by itself,
                    // so requestLayout is needed for each step to show on screen.
                    banner.requestLayout();
                }
            });
            animator.setDuration(250);
            animator.start();
        }
    }
	
}
