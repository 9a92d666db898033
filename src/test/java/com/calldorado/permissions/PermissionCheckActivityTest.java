/*
 * Checks PermissionCheckActivity with phone state and call log granted, contacts not, and overlay
 * drawing off. The activity must list only the two missing entries and request contacts at
 * runtime. It must update the contacts row once that answer is granted. On the overlay answer it
 * must finish and open the overlay settings screen for this package. answer() imitates the
 * system's reply to a runtime permission request by returning the request's result intent to the
 * activity.
 */
package com.calldorado.permissions;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import app.ads.AppConstants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSettings;


@RunWith(RobolectricTestRunner.class)
public class PermissionCheckActivityTest {
    private static final String PHONE = "android.permission.READ_PHONE_STATE";
    private static final String CONTACTS = "android.permission.READ_CONTACTS";
    /**
     * A Settings action string, also passed to answer() as if it were a permission name.
     */
    private static final String OVERLAY = "android.settings.action.MANAGE_OVERLAY_PERMISSION";

    /** The system's answer to the latest permission request. */
    private static void answer(ShadowActivity shadow, String name, int result) {
        // The reply carries the platform's request-permissions extras, one name and one result,
        // and the activity receives it as its permission result.
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[]{name})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{result}));
    }

    @Test
    public void listsAndRequestsTheUngrantedPermissionsTheOverlayOnItsSettingsScreen() {
        Application app = RuntimeEnvironment.getApplication();
        // Only contacts and the overlay stay missing, matching the two rows expected below.
        shadowOf(app).grantPermissions(PHONE, "android.permission.READ_CALL_LOG");
        ShadowSettings.setCanDrawOverlays(false);
        PermissionCheckActivity activity = Robolectric.buildActivity(PermissionCheckActivity.class).setup().get();

        ViewGroup list = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("the granted ones are not listed", 2, list.getChildCount());
        AppConstants texts = AppConstants.getInstance();
        // Each row is the label, a newline and the status text, with contacts first and the
        // overlay second.
        assertEquals(texts.getPermissionLabel(CONTACTS) + "\n" + texts.getPermissionDeniedText(CONTACTS),
                ((TextView) list.getChildAt(0)).getText().toString());
        assertEquals("Display over other apps\nDisplay over other apps access denied: caller ID cannot work fully without it.",
                ((TextView) list.getChildAt(1)).getText().toString());
        ShadowActivity shadow = shadowOf(activity);
        assertArrayEquals(new String[]{CONTACTS}, shadow.getLastRequestedPermission().requestedPermissions);

        shadowOf(app).grantPermissions(CONTACTS);
        // 0 is PackageManager.PERMISSION_GRANTED; the grant is made before the answer so any
        // re-check by the activity agrees with it.
        answer(shadow, CONTACTS, 0);
        assertEquals(texts.getPermissionLabel(CONTACTS) + "\n" + texts.getPermissionGrantedText(CONTACTS),
                ((TextView) list.getChildAt(0)).getText().toString());
        // The overlay is still unanswered, so the activity must stay open.
        assertFalse(activity.isFinishing());

        // -1 is PERMISSION_DENIED; the overlay answer comes back through the same
        // permission-result path.
        answer(shadow, OVERLAY, -1);
        assertTrue("every permission asked", activity.isFinishing());
        // The overlay then goes to its settings screen, opened for result, with this package as
        // the data URI.
        Intent settings = shadow.getNextStartedActivityForResult().intent;
        assertEquals(OVERLAY, settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getDataString());
    }
}
