/*
 * Gives one fixed photo size for all contact image loads, converted by ScreenUtils.toPx for this
 * context.
 */
package core;

import android.content.Context;

import app.ads.ScreenUtils;

/** The size in pixels contact photos are loaded at: the 70 dp avatar of ContactView. */
public final class ContactImageSize {
    public static int get(Context context) {
        return ScreenUtils.toPx(70, context);
    }
}
