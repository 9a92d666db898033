/*
 * Builds the after-call screen in code. It decodes the search, picks the number and name to show,
 * checks the block list, and passes everything to one ContactView inside a RelativeLayout root. It
 * then reads the events database once for a re-engagement active now and, if one exists, adds a
 * banner to the same root. The decoded search stays in a field so getRating can read item ratings
 * after creation.
 */
package com.calldorado.android.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.RelativeLayout;

import app.ads.ActionListener;
import app.ads.AppConstants;
import app.ads.BannerHelper;
import app.ads.BlockDatabase;
import app.ads.EventsDbHelper;
import app.ads.Logger;
import app.ads.ReEngagementDao;
import app.ads.ServiceRegistry;

import com.calldorado.android.XMLAttributes;
import com.calldorado.data.Item;
import com.calldorado.data.ReEngagement;
import com.calldorado.data.Search;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Date;

/**
 * The caller-ID screen shown after a call or a manual search. Its extras: "search" (Search JSON),
 * "phone" (else the first phone of the first item), "isIncoming", "missedCall", "manualSearch" and
 * "screen_type" (LocationHelper.classifyCall; 6 = no result). A blocked number gets the highlighted
 * row; a named server result (not a contact) gets the rating star and bar. An active re-engagement
 * is shown as an action banner that opens its deep link.
 */
public class CallerIdActivity extends Activity {
    private static final String TAG = CallerIdActivity.class.getSimpleName();
    private Search search;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must run before setContentView, or the framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        ServiceRegistry.getInstance(this).getClientConfig().setAftercallCreatedAt(System.currentTimeMillis());

        // An empty Bundle stands in for missing extras, so every read below falls back to its
        // default.
        Bundle extras = getIntent().getExtras() != null ? getIntent().getExtras() : new Bundle();
        try {
            // A parse failure is logged and leaves search null, so item is null too and the screen
            // relies on the phone extra alone.
            search = Search.fromJson(new JSONObject(extras.getString("search", "{}")));
        } catch (JSONException e) {
            Logger.error(TAG, "Unreadable search: " + e.getMessage());
        }
        Item item = search != null ? Search.getFirstItem(search) : null;
        String phone = extras.getString("phone");
        // The phone extra wins; the first phone of the first item is used only when the extra is
        // null or empty.
        if (TextUtils.isEmpty(phone) && item != null && item.getPhones() != null && !item.getPhones().isEmpty()) {
            phone = item.getPhones().get(0).getNumber();
        }
        // No number from either source counts as hidden: the hidden name is shown and the block
        // lookup is skipped entirely.
        boolean hidden = TextUtils.isEmpty(phone);
        boolean hasName = item != null && !TextUtils.isEmpty(item.getName());
        boolean contact = item != null && ("contact".equals(item.getSource()) || "contacts".equals(item.getSource()));
        // Precedence is hidden, then the item's name, then the unknown name. For example, a number
        // with a nameless item shows unknownName.
        String displayName = hidden ? AppConstants.getInstance().hiddenName
                : hasName ? item.getName() : AppConstants.getInstance().unknownName;
        BlockDatabase blockDatabase = hidden ? null : BlockDatabase.getInstance(this);
        // A found id of 0 means no match, so any nonzero id marks the number as blocked.
        boolean blocked = blockDatabase != null && blockDatabase.findBlockedId(phone) != 0;
        // Flags are tested in this order, so a missed incoming call is labelled "Missed call", and
        // a manual search wins over both.
        String label = extras.getBoolean("manualSearch") ? "Search"
                : extras.getBoolean("missedCall") ? "Missed call"
                : extras.getBoolean("isIncoming") ? "Incoming call" : "Outgoing call";

        RelativeLayout root = new RelativeLayout(this);
        root.setBackgroundColor(XMLAttributes.getInstance(this).getBackgroundColor());
        ContactView contactView = new ContactView(this, label, displayName, phone, hasName && !contact, true,
                extras.getInt("screen_type", 6), hidden, blocked, true, search, new ContactView.ShareListener() {
                    @Override
                    public final void onShare() {
                        // Sharing closes this screen.
                        finish();
                    }
                });
        root.addView(contactView, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setContentView(root);

        // A separate helper opened just for this read on the main thread and closed straight after
        // it.
        EventsDbHelper dbHelper = new EventsDbHelper(this);
        final ReEngagement reEngagement = new ReEngagementDao(dbHelper.getReadableDatabase()).getActiveReEngagement(new Date());
        dbHelper.close();
        if (reEngagement != null) {
            BannerHelper.showActionBanner(this, root, reEngagement.getMessage(), new ActionListener() {
                @Override
                public final void onAction() {
                    try {
                        // A deep link no installed app handles raises ActivityNotFoundException,
                        // which is logged so the screen stays open.
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(reEngagement.getDeepLink())));
                    } catch (ActivityNotFoundException e) {
                        Logger.error(TAG, "No app opens " + reEngagement.getDeepLink());
                    }
                }
            });
        }
    }

    /** The rating of the search's item at index, 0 when there is none. */
    public final float getRating(int index) {
        // Returns 0 for a null search, a null item list or an index past the end; with two items,
        // index 2 gives 0.
        return search != null && search.getItems() != null && search.getItems().size() > index ? search.getItems().get(index).getRating() : 0;
    }
}
