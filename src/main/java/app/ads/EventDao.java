/*
 * Stores and reads rows of the event table through one insert statement that is compiled when the
 * DAO is built and reused by every insert. Enums are stored by name and booleans as 1 or 0. Rating
 * and review are written only for review actions. getAllEvents turns these values back into
 * EventModel objects, and deleteAll empties the table.
 */
package app.ads;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.calldorado.android.db.dao.EventModel;

import java.util.ArrayList;

public final class EventDao {

	private SQLiteDatabase db;
	private SQLiteStatement insertStatement;
	private static final String INSERT = "INSERT INTO event(screen, type, phonebook, incoming, action, date, datasource_id, phone, rating,review) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

	public EventDao(SQLiteDatabase db) {
		this.db = db;
		// Compiling here requires the event table to exist already; the bind positions in insert
		// must follow the column order in INSERT.
		this.insertStatement = db.compileStatement(INSERT);
	}

	/**
	 * Insert event to database.
	 * 
	 * @param eventModel
	 * @return ID.
	 * @throws SQLException
	 */
	public final long insert(EventModel eventModel) throws SQLException {
		// Clearing removes values bound by the previous insert, so nothing stale carries over into
		// this row.
		this.insertStatement.clearBindings();
		this.insertStatement.bindString(1, eventModel.getScreen().name());
		// true is stored as 1 and false as 0; getAllEvents treats only 1 as true.
		this.insertStatement.bindLong(2, (eventModel.isType()) ? 1 : 0);
		this.insertStatement.bindLong(3, (eventModel.isPhonebook()) ? 1 : 0);
		this.insertStatement.bindLong(4, (eventModel.isIncoming()) ? 1 : 0);
		this.insertStatement.bindString(5, eventModel.getAction().name());
		this.insertStatement.bindString(6, eventModel.getDate());
		this.insertStatement.bindString(7, eventModel.getDatasourceId());
		this.insertStatement.bindString(8, eventModel.getPhone());
		// rating and review are only stored for review events
		if (eventModel.getAction()== EventModel.Action.REVIEW){
			this.insertStatement.bindLong(9, eventModel.getRating());
			this.insertStatement.bindString(10, eventModel.getReview());
		}else{
			this.insertStatement.bindNull(9);
			this.insertStatement.bindNull(10);
		}
		// executeInsert returns the new row ID, or -1 if the row could not be inserted.
		return insertStatement.executeInsert();
	}

	/**
	 * Fetch all rows from the database.
	 * 
	 * @return List of {@link EventModel}s.
	 */
	public final ArrayList<EventModel> getAllEvents() {
		ArrayList<EventModel> list = new ArrayList<>();
		// There is no filter and no ordering, so every row comes back in whatever order SQLite
		// returns.
		Cursor cursor = db.query("event", new String[] {
				"_id", "screen", "type",
				"phonebook", "incoming",
				"action", "date",
				"datasource_id", "phone", "rating",
				"review"}, null, null, null, null, null, null);

		if (cursor.moveToFirst()) {
			do {
				EventModel event = null;
                if(cursor != null) {
                    // valueOf needs the stored name to match a constant of the enum exactly, which
                    // holds for names written by insert through name().
                    if (EventModel.Action.valueOf(cursor.getString(cursor.getColumnIndex("action")))!=EventModel.Action.REVIEW){
                        event = new EventModel(EventModel.Screen.valueOf(cursor.getString(cursor
                                .getColumnIndex("screen"))), cursor.getInt(cursor
                                .getColumnIndex("type")) == 1, cursor.getInt(cursor
                                .getColumnIndex("incoming")) == 1, cursor.getInt(cursor
                                .getColumnIndex("phonebook")) == 1, EventModel.Action
                                .valueOf(cursor.getString(cursor.getColumnIndex("action"))),
                                cursor.getString(cursor.getColumnIndex("date")), cursor.getString(cursor
                                .getColumnIndex("datasource_id")), cursor.getString(cursor
                                .getColumnIndex("phone")));
                    }else{
                        // Review rows also read rating and review, the only rows for which insert
                        // binds those columns.
                        event = new EventModel(EventModel.Screen.valueOf(cursor.getString(cursor
                                .getColumnIndex("screen"))), cursor.getInt(cursor
                                .getColumnIndex("type")) == 1, cursor.getInt(cursor
                                .getColumnIndex("incoming")) == 1, cursor.getInt(cursor
                                .getColumnIndex("phonebook")) == 1, EventModel.Action
                                .valueOf(cursor.getString(cursor.getColumnIndex("action"))),
                                cursor.getString(cursor.getColumnIndex("date")), cursor.getString(cursor
                                .getColumnIndex("datasource_id")), cursor.getString(cursor
                                .getColumnIndex("phone")), cursor.getInt(cursor
                                .getColumnIndex("rating")),cursor.getString(cursor.getColumnIndex("review")));
                    }
                }
				if (event != null) {
					list.add(event);
				}
			} while (cursor.moveToNext());
		}

		if (!cursor.isClosed()) {
			cursor.close();
		}

		return list;
	}

	/**
	 * 
	 * @return Number of deleted events.
	 */
	public final int deleteAll() {
		// The where clause "1" matches every row and makes delete return the number of rows
		// removed.
		return this.db.delete("event", "1", null);
	}
}
