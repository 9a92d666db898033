package com.calldorado.android.db.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import app.ads.EventDao;
import app.ads.EventsDbHelper;
import app.ads.ReEngagementDao;

/** The events database (events and re-engagement tables) for the app. */
public final class Bo {

    private static Bo instance;
    private final Context context;
    private final SQLiteDatabase db;

    private Bo(Context context) {
        this.context = context;
        db = new EventsDbHelper(context).getWritableDatabase();
    }

    /** One per application context. */
    public static synchronized Bo a(Context context) {
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new Bo(context.getApplicationContext());
        }
        return instance;
    }

    public final synchronized long a(EventModel event) {
        return new EventDao(db).insert(event);
    }

    /** The list id of the first re-engagement entry, "0" when there is none. */
    public final synchronized String d() {
        return new ReEngagementDao(db).getFirstListId();
    }
}
