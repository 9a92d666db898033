/*
 * Requests, one at a time, the permissions from a fixed list that are not yet granted, and shows
 * each one with its description. onCreate filters and lists them and asks for the first. Each
 * permission answer refreshes the granted marks, redraws the list and asks for the next. The
 * activity finishes once the index passes the end. Returning through onActivityResult only
 * refreshes the marks.
 */
package com.calldorado.permissions;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.ads.Logger;
import app.ads.PermissionItem;
import app.ads.PermissionUtils;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Lists the permissions the SDK needs that are not granted yet and requests them one after another; the overlay permission is asked for on its
 * settings screen. Finishes when every one has been asked.
 */
public class PermissionCheckActivity extends Activity {
    private static final String TAG = PermissionCheckActivity.class.getSimpleName();
    private static final String OVERLAY = "android.settings.action.MANAGE_OVERLAY_PERMISSION";
    private static final int REQUEST_CODE = 1;
    private ArrayList<PermissionItem> items;
    private LinearLayout list;
    /**
     * Index of the next item to request; it only grows, so each item is asked for once.
     */
    private int next;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ArrayList<String> names = new ArrayList<>(Arrays.asList("android.permission.READ_PHONE_STATE",
                "android.permission.READ_CALL_LOG", "android.permission.READ_CONTACTS", OVERLAY));
        // Only ungranted names become items, so a permission that is already granted is never
        // shown or asked for.
        items = new PermissionItem().buildPermissionItems(this, PermissionItem.filterUngranted(this, names));
        list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        setContentView(list);
        showItems();
        requestNext();
    }

    private void showItems() {
        // Rebuilds every row from scratch, so each description follows the item's current granted
        // state.
        list.removeAllViews();
        for (PermissionItem item : items) {
            TextView view = new TextView(this);
            view.setText(item.getLabel() + "\n" + item.getDescription(item.isGranted()));
            list.addView(view);
        }
    }

    private void requestNext() {
        if (next < items.size()) {
            // The post-increment moves the index before the answer arrives, so the next callback
            // asks for the following item.
            PermissionItem.requestPermission(this, items.get(next++).getName(), REQUEST_CODE);
        } else {
            finish();
        }
    }

    private void refresh() {
        for (PermissionItem item : items) {
            // The overlay grant is checked with canDrawOverlays and the others with the runtime
            // permission check. Items only ever become granted here, never ungranted.
            if (OVERLAY.equals(item.getName()) ? PermissionUtils.canDrawOverlays(this) : PermissionUtils.isPermissionGranted(this, item.getName())) {
                item.markGranted();
            }
        }
        showItems();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.debug(TAG, "Back from the overlay settings");
        refresh();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        refresh();
        requestNext();
    }
}
