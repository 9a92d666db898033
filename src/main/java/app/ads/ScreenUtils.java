/*
 * Stateless helpers used while building the SDK's views: dp conversion, status bar height, button
 * and ripple backgrounds in the theme colours from XMLAttributes, off-screen rendering of a view
 * to a bitmap, and formatting of the number shown for a call.
 */
package app.ads;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.calldorado.android.XMLAttributes;
import com.calldorado.data.Item;
import com.calldorado.data.Search;

import java.util.Locale;

/** Sizes, drawing and styling helpers for the SDK's views. */
public final class ScreenUtils {

    private ScreenUtils() {
    }

    /** dp to whole pixels, rounded up. */
    public static int toPx(int dp, Context context) {
        // Rounding up keeps small sizes visible: 3 dp at density 1.5 is 4.5 px and becomes 5,
        // while 10 dp gives exactly 15.
        return (int) Math.ceil(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics()));
    }

    public static int getStatusBarHeight(Context context) {
        // The platform's own dimen resource is looked up by name; an id of 0 means it was not
        // found, and 24 dp is used instead.
        int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? context.getResources().getDimensionPixelSize(id) : toPx(24, context);
    }

    /** A button in the theme's button colour with rounded corners. */
    public static void styleButton(Context context, Button button) {
        GradientDrawable background = new GradientDrawable();
        background.setColor(XMLAttributes.getInstance(context).getButtonColor());
        background.setCornerRadius(toPx(4, context));
        button.setBackground(background);
    }

    /** An icon button: centred, 24 dp. */
    public static void applyStyle(Context context, TextView view) {
        view.setGravity(Gravity.CENTER);
        view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 24);
    }

    /** A ripple in the theme's ripple colour on touch; borderless spreads past the view's bounds. */
    public static void applyTouchFeedback(Context context, View view, boolean borderless) {
        // The content drawable is null, so only the ripple draws. The white mask limits the ripple
        // to the view's bounds; only the mask's shape counts, not its colour.
        view.setBackground(new RippleDrawable(ColorStateList.valueOf(XMLAttributes.getInstance(context).getRippleColor()),
                null, borderless ? null : new ColorDrawable(Color.WHITE)));
    }

    /** Draws a view that is not on screen, at its own measured size. */
    public static Bitmap viewToBitmap(View view) {
        // An UNSPECIFIED spec lets the view take whatever size its content asks for.
        int spec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        view.measure(spec, spec);
        // createBitmap rejects a zero width or height, so a view that measures empty still gets a
        // 1 by 1 bitmap.
        int width = Math.max(1, view.getMeasuredWidth());
        int height = Math.max(1, view.getMeasuredHeight());
        view.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    public static Drawable toDrawable(Context context, View view) {
        return new BitmapDrawable(context.getResources(), viewToBitmap(view));
    }

    /**
     * The number as shown under the name: the search result's number if it has one, else the
     * given number, formatted for the device's country; a missing number reads as private.
     */
    public static String getDisplayName(Context context, String phoneNumber, Search search) {
        Item item = Search.getFirstItem(search);
        // The search result's first phone is used only when its number is non-empty; otherwise the
        // number passed in stays.
        if (item != null && !item.getPhones().isEmpty() && !TextUtils.isEmpty(item.getPhones().get(0).getNumber())) {
            phoneNumber = item.getPhones().get(0).getNumber();
        }
        if (TextUtils.isEmpty(phoneNumber)) {
            return AppConstants.getInstance().hiddenName;
        }
        // formatNumber takes the country from the device locale, not the SIM, and returns null
        // when it cannot format; in that case the raw number is shown.
        String formatted = PhoneNumberUtils.formatNumber(phoneNumber, Locale.getDefault().getCountry());
        return formatted != null ? formatted : phoneNumber;
    }
}
