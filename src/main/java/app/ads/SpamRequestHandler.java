/*
 * Handles a spam-report broadcast. It logs a SPAM event with the number, status and originating
 * screen in EventsDatabase, then sends a "spam-add" request through the communication service
 * using the shared request bundle. Other actions, or a stale config, pass to the next handler.
 */
package app.ads;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.calldorado.android.db.dao.EventModel;
import com.calldorado.android.db.dao.EventsDatabase;
import com.calldorado.android.service.CalldoradoCommunicationService;

import java.util.Calendar;
import java.util.TimeZone;

public final class SpamRequestHandler extends IntentHandler {

    public SpamRequestHandler(Context context) {
        super(context);
    }

    @Override
    public final void handleIntent(Intent intent) {
        // handle our intent
        if (intent.getAction()
                .equals("com.calldorado.android.intent.SPAM_REQUEST") && freshConfig) {
            this.intent = intent;

            // screenType defaults to 0 when the extra is absent.
            int screenType = intent.getIntExtra(
                    "screenType", 0);
            final String number = intent.getStringExtra(
                    "spam-number");
            final String isSpam = intent.getStringExtra(
                    "spam-status");

            // Log it to the event manager
            EventModel.DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
            final String nowDate = EventModel.DATE_FORMAT.format(Calendar.getInstance().getTime());
            EventModel.Screen screen = EventModel.Screen.COMPLETED;

            // Types 1 to 6 each map to a screen. 0 and any other value keep COMPLETED, the same
            // result as 2.
            switch (screenType) {
                case 1:
                    screen = EventModel.Screen.SEARCH;
                    break;
                case 2:
                    screen = EventModel.Screen.COMPLETED;
                    break;
                case 3:
                    screen = EventModel.Screen.MISSED;
                    break;
                case 4:
                    screen = EventModel.Screen.REDIAL;
                    break;
                case 5:
                    screen = EventModel.Screen.AUTOSUGGEST;
                    break;
                case 6:
                    screen = EventModel.Screen.UNKNOWN;
                    break;
            }

            EventsDatabase.getInstance(context)
                    .insertEvent(new EventModel(
                            screen,
                            false, false, false, EventModel.Action.SPAM,
                            nowDate, isSpam, number));

            // The spam number and status go only into the event record. The request bundle carries
            // the shared fields and the command.
            Bundle b = buildRequestBundle("spam-add");

            final Intent spamAdd = new Intent(context, CalldoradoCommunicationService.class);
            spamAdd.putExtras(b);

            context.startService(spamAdd);
        } else if (nextHandler != null) {
            nextHandler.handleIntent(intent);
        }
    }
}
