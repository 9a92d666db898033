/*
 * Opens the events database through the application context and creates the event table and both
 * re-engagement tables on first use. Any version change, up or down, drops all three tables and
 * creates them again, which discards every stored row rather than migrating it.
 */
package app.ads;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public final class EventsDbHelper extends SQLiteOpenHelper {

	public EventsDbHelper(final Context context) {

		super(context.getApplicationContext(), "ciamedia_events.db", null, 5);
	}

	@Override
	public final void onCreate(SQLiteDatabase db) {


		EventTable.createTable(db);
        ReEngagementTable.createTable(db);
        ReEngagementClientTable.createTable(db);
	}

	@Override
	public final void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {


		// Each drop uses "if exists", so a database that lacks a table still changes version
		// without error.
		db.execSQL("drop table if exists event");
		EventTable.createTable(db);
        db.execSQL("drop table if exists re_engagement");
        ReEngagementTable.createTable(db);
        db.execSQL("drop table if exists re_engagement_client");
        ReEngagementClientTable.createTable(db);
	}

	@Override
	public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {


		db.execSQL("drop table if exists event");
		EventTable.createTable(db);
        db.execSQL("drop table if exists re_engagement");
        ReEngagementTable.createTable(db);
        db.execSQL("drop table if exists re_engagement_client");
        ReEngagementClientTable.createTable(db);
	}
}
