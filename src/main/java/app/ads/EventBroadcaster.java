/*
 * Sends a broadcast with a fixed action and no target package, putting the event name in the
 * "event" extra; event must be non-null.
 */
package app.ads;

import android.app.Activity;
import android.content.Intent;

public final class EventBroadcaster {
	 public static void broadcastEvent(Activity activity, String event) {
        new StringBuilder("casting event for app! ").append(event.toString());
        Intent intent = new Intent();
        intent.setAction("fabricReportEvents");
        intent.putExtra("event", event);
        activity.sendBroadcast(intent);
    }
}
