/*
 * Declares the table's schema with no primary key, so rows with the same _id can coexist; dates
 * are integers and the image is a blob.
 */
package app.ads;

import android.database.sqlite.SQLiteDatabase;

/** The re_engagement table: the server's re-engagement entries (ReEngagementDao). */
public final class ReEngagementTable {

    public static void createTable(SQLiteDatabase db) {
        db.execSQL("create table re_engagement (_id text, name text, type text, image blob, "
                + "deep_link text, message text, list_id text, start_date integer, "
                + "end_date integer, image_id integer)");
    }
}
