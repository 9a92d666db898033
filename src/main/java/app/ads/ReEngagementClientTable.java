/*
 * Declares the table's schema; _id is the primary key, so each entry name has at most one override
 * row, and dates are stored as integers.
 */
package app.ads;

import android.database.sqlite.SQLiteDatabase;

/** The re_engagement_client table: the host app's overrides, keyed by entry name (ReEngagementClientDao). */
public final class ReEngagementClientTable {

    public static void createTable(SQLiteDatabase db) {
        db.execSQL("create table re_engagement_client (_id text primary key, deep_link text, "
                + "message text, image blob, image_id integer, start_date integer, end_date integer)");
    }
}
