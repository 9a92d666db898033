/*
 * Uploads the stored call events in one POST on a background thread. sendEvents finds the
 * application context by reflection and starts a thread. That thread reads every event through
 * EventDao, builds one JSON request and posts it to the first configured host. It deletes the rows
 * only after post returns without throwing. The singleton keeps the last thread so callers can
 * join it. Failures are only logged and leave the events stored for the next try.
 */
package com.calldorado;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import app.ads.EventDao;
import app.ads.EventsDbHelper;
import app.ads.Logger;
import app.ads.ServiceRegistry;

import com.calldorado.android.ClientConfig;
import com.calldorado.android.db.dao.EventModel;
import com.calldorado.android.service.CalldoradoCommunicationService;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uploads the stored events to the server: {"command": "events", "clid": ..., "events": [{"screen",
 * "type", "incoming", "phonebook", "action", "date", "datasource_id", "phone", "rating", "review"}]},
 * POSTed to the stored server address. The events are deleted once the server has answered 200.
 */
public final class CalldoradoEventsManager {

    private static final String TAG = CalldoradoEventsManager.class.getSimpleName();
    private static CalldoradoEventsManager instance;
    /**
     * Volatile, so a thread calling getUpload sees the thread sendEvents assigned last. Each call
     * replaces it, so an earlier upload can no longer be waited on through this field.
     */
    private volatile Thread upload;

    private CalldoradoEventsManager() {
    }

    public static synchronized CalldoradoEventsManager getInstance() {
        if (instance == null) {
            instance = new CalldoradoEventsManager();
        }
        return instance;
    }

    /** Starts the upload of the stored events on a worker thread. */
    public final void sendEvents() {
        // Resolved on the calling thread before the worker starts, so a reflective failure throws
        // to the caller and not inside the worker.
        final Context context = application();
        upload = new Thread(TAG) {
            @Override
            public void run() {
                send(context);
            }
        };
        upload.start();
    }

    /** The last upload started, for whoever must wait for it; null before the first. */
    public final Thread getUpload() {
        return upload;
    }

    /** The running application: getInstance() is called without a context. */
    private static Context application() {
        try {
            return (Context) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Runs on the worker thread. An empty table returns early with no network call, and the
     * finally block closes the helper on every path, the early return included.
     */
    private static void send(Context context) {
        ClientConfig config = ServiceRegistry.getInstance(context).getClientConfig();
        EventsDbHelper helper = new EventsDbHelper(context);
        SQLiteDatabase db = helper.getWritableDatabase();
        try {
            EventDao dao = new EventDao(db);
            ArrayList<EventModel> events = dao.getAllEvents();
            if (events.isEmpty()) {
                return;
            }
            JSONArray array = new JSONArray();
            for (EventModel event : events) {
                array.put(new JSONObject().put("screen", event.getScreen().name())
                        .put("type", event.isType()).put("incoming", event.isIncoming())
                        .put("phonebook", event.isPhonebook()).put("action", event.getAction().name())
                        .put("date", event.getDate()).put("datasource_id", event.getDatasourceId())
                        .put("phone", event.getPhone()).put("rating", event.getRating())
                        .put("review", event.getReview()));
            }
            // The server's clid is used once it is assigned; while it is still "0", the temporary
            // id from getTempClid is sent instead.
            String clid = config.getClid().equals("0") ? config.getTempClid() : config.getClid();
            JSONObject request = new JSONObject().put("command", "events").put("clid", clid).put("events", array);
            CalldoradoCommunicationService.post(config.getServerAddress().getHosts().get(0), request.toString());
            // Reached only when post did not throw. An IOException or JSONException skips the
            // delete, so the same events are sent again on the next upload.
            dao.deleteAll();
        } catch (IOException | JSONException e) {
            Logger.warn(TAG, "Events not sent: " + e);
        } finally {
            helper.close();
        }
    }
}
