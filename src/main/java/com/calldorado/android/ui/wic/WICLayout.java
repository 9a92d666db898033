/*
 * Builds the overlay's four text lines as child views. Callers then fill them through setMainLine,
 * setPhone, setResult and setPlace. The static apply*Style methods recolour and show or hide those
 * lines afterwards. Each style method does nothing until a first overlay exists.
 */
package com.calldorado.android.ui.wic;

import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.ads.ScreenUtils;

import com.calldorado.android.XMLAttributes;
import com.calldorado.data.Item;
import com.calldorado.data.Search;

/**
 * The in-call overlay, built in code: the main line (status or caller name), the number, the line
 * a search result adds and the place, in the XMLAttributes colours. It starts fully transparent
 * and fades in once the overlay is placed (LayoutHelper.updateWicLayout). The static style methods
 * act on the overlay built last, the one now shown.
 */
public class WICLayout extends LinearLayout {
    /**
     * Every constructor overwrites this, so an older overlay still on screen is no longer reached
     * by the static style methods.
     */
    private static WICLayout current;
    private final XMLAttributes atts;
    private final TextView name, number, result, place;

    public WICLayout(Context context, boolean transparent) {
        super(context);
        current = this;
        atts = XMLAttributes.getInstance(context);
        setOrientation(VERTICAL);
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        int pad = ScreenUtils.toPx(12, context);
        setPadding(pad, pad, pad, pad);
        // A transparent overlay lets the call screen show through (80 % opaque).
        setBackgroundColor(transparent ? atts.getBackgroundColor() & 0x00FFFFFF | 0xCC000000 : atts.getBackgroundColor());
        // The layout still measures and lays out at alpha 0; only its drawing is hidden until the
        // alpha is raised.
        setAlpha(0f);
        // The line() calls run in this order, so the children are name 0, number 1, result 2 and
        // place 3. CallFlowTest.wic(n) reads the lines by these indices.
        name = line(atts.getContactNameTextSize(), atts.getContactNameColor());
        // Passing the current typeface keeps its family and only adds bold.
        name.setTypeface(name.getTypeface(), Typeface.BOLD);
        number = line(atts.getContactNumberTextSize(), atts.getContactNameColor());
        result = line(atts.getContactSubtextTextSize(), atts.getContactSubtextColor());
        place = line(atts.getContactSubtextTextSize(), atts.getContactSubtextColor());
    }

    /**
     * Creates one line sized in dp, so its text size follows screen density, and appends it below
     * the lines added before it.
     */
    private TextView line(float size, int color) {
        TextView text = new TextView(getContext());
        text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, size);
        text.setTextColor(color);
        addView(text);
        return text;
    }

    /** The main line: a status or the caller's name. */
    public final void setMainLine(String text) {
        name.setText(text);
    }

    /** The number, shown as the caller-ID screen shows it. */
    public final void setPhone(String phone, Search search) {
        number.setText(ScreenUtils.getDisplayName(getContext(), phone, search));
    }

    /** What the result adds: a business caller is marked on its own line. */
    public final void setResult(Search search) {
        Item item = Search.getFirstItem(search);
        // A null search, an empty one or a first item that is not a business all leave this line
        // empty, and an empty line is what applyIdentifiedStyle hides.
        result.setText(item != null && item.isBusiness() ? "Business" : "");
    }

    /** The place (city, country). */
    public final void setPlace(String location) {
        place.setText(location);
    }

    /** The main line now shown. */
    public final String getMainLine() {
        return name.getText().toString();
    }

    /** Plain look: main line in the name colour, only the main line and the number shown. */
    public static void applyPlainStyle() {
        if (current != null) {
            // Restores the plain name colour, undoing a highlight that applyContactStyle may have
            // put on the same overlay.
            current.name.setTextColor(current.atts.getContactNameColor());
            current.result.setVisibility(View.GONE);
            current.place.setVisibility(View.GONE);
        }
    }

    /** A caller from the contacts: the name is highlighted. */
    public static void applyContactStyle() {
        if (current != null) {
            current.name.setTextColor(current.atts.getHighlightedTextColor());
        }
    }

    /** An identified caller: shows the result and place lines that have text. */
    public static void applyIdentifiedStyle() {
        if (current != null) {
            for (TextView text : new TextView[]{current.result, current.place}) {
                // Each line is decided from the text it holds right now, so setResult and setPlace
                // must run before this call for their lines to appear.
                text.setVisibility(text.length() > 0 ? View.VISIBLE : View.GONE);
            }
        }
    }
}
