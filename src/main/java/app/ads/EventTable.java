/*
 * Must run on a database without an event table, because a plain "create table" fails if one
 * exists. _id is filled in automatically on each insert.
 */
package app.ads;

import android.database.sqlite.SQLiteDatabase;

/** The event table EventDao writes and reads. */
public final class EventTable {

    public static void createTable(SQLiteDatabase db) {
        db.execSQL("create table event (_id integer primary key autoincrement, screen text, "
                + "type integer, phonebook integer, incoming integer, action text, date text, "
                + "datasource_id text, phone text, rating integer, review text)");
    }
}
