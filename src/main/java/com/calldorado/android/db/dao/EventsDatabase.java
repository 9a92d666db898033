/*
 * Keeps one writable SQLite database open per application context and wraps it in a new
 * short-lived DAO on each call. Both public methods are synchronized on the instance, so an insert
 * and a read through the same instance never overlap. getInstance is synchronized on the class, so
 * concurrent first calls still build only one instance.
 */
package com.calldorado.android.db.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import app.ads.EventDao;
import app.ads.EventsDbHelper;
import app.ads.ReEngagementDao;

/** The events database (events and re-engagement tables) for the app. */
public final class EventsDatabase {

    private static EventsDatabase instance;
    private final Context context;
    private final SQLiteDatabase db;

    private EventsDatabase(Context context) {
        this.context = context;
        // The database is opened once here and reused by every later call on this instance.
        db = new EventsDbHelper(context).getWritableDatabase();
    }

    /** One per application context. */
    public static synchronized EventsDatabase getInstance(Context context) {
        // Compares by identity: a call whose application context differs from the stored one
        // builds a fresh instance, opening the database again through a new helper.
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new EventsDatabase(context.getApplicationContext());
        }
        return instance;
    }

    public final synchronized long insertEvent(EventModel event) {
        return new EventDao(db).insert(event);
    }

    /** The list id of the first re-engagement entry, "0" when there is none. */
    public final synchronized String getReEngagementListId() {
        return new ReEngagementDao(db).getFirstListId();
    }
}
