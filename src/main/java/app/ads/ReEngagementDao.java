/*
 * Reads and writes re-engagement records in the re_engagement table of a database handed in by the
 * caller. One insert statement is compiled up front and rebound for each insert. The other methods
 * clear the table, read a list id, and pick the record active at a given time, letting values from
 * the re_engagement_client table override the stored ones.
 */
package app.ads;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.calldorado.data.ReEngagement;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ReEngagementDao {

    private static final String TAG = ReEngagementDao.class.getSimpleName();
    private SQLiteStatement insertStatement;
    private SQLiteDatabase database;

    public ReEngagementDao(SQLiteDatabase db) {
        this.database = db;
        // Compiling fails with an SQLiteException if the re_engagement table does not exist, so
        // the table must be created before this object.
        insertStatement = database
                .compileStatement("insert into re_engagement (_id, name, type, image, deep_link, "
                        + "message, list_id, start_date, end_date, image_id) values (?, ?, ?, ?, ?,"
                        + " ?, ?, ?, ?, ?)");
    }

    public final long insert(ReEngagement reEngagement) {

        // The statement is shared by every insert, so old bindings are cleared before rebinding.
        insertStatement.clearBindings();

        // bindString throws on null, so id, name, deep link, message and list id must all be set;
        // dates are stored as epoch milliseconds and a missing image as SQL NULL.
        insertStatement.bindString(1, reEngagement.getId());
        insertStatement.bindString(2, reEngagement.getName());
        insertStatement.bindString(3, reEngagement.getType().name());
        if (reEngagement.hasImage()) {
            insertStatement.bindBlob(4, reEngagement.getImage());
        } else {
            insertStatement.bindNull(4);
        }
        insertStatement.bindString(5, reEngagement.getDeepLink());
        insertStatement.bindString(6, reEngagement.getMessage());
        insertStatement.bindString(7, reEngagement.getListId());
        insertStatement.bindLong(8, reEngagement.getStartDate().getTime());
        insertStatement.bindLong(9, reEngagement.getEndDate().getTime());
        insertStatement.bindLong(10, reEngagement.getImageId());

        new StringBuilder("InsertStatement: ").append(insertStatement.toString());

        // Returns the new row id, or -1 if the insert failed.
        return insertStatement.executeInsert();
    }

    public final int deleteAll() {
        // The where clause 1 matches every row; the count of deleted rows is returned.
        return database.delete("re_engagement", "1", null);
    }

    /**
     * Returns the list_id of the first row SQLite hands back, with no ordering applied, or 0 as
     * text when the table is empty.
     */
    public final String getFirstListId() {
        String result = "0";
        Cursor cursor = database.query("re_engagement", new String[]{"list_id"}, null, null, null, null,
                null);
        if (cursor.moveToFirst()) {
            result = cursor.getString(cursor.getColumnIndex("list_id"));
        }
        if (!cursor.isClosed()) {
            cursor.close();
        }
        return result;
    }

    /**
     * Static text and banner rows are never joined and are always kept; other rows are kept only
     * when a client row has an _id equal to their name. A row is active when both client dates are
     * set and the time lies within them, or when both are null and the time lies within the server
     * dates; coalesce lets client values win. Example: a STATIC_TEXT row from 1000 to 2000 with
     * time 1500 is returned. Only the first row is used.
     */
    public final ReEngagement getActiveReEngagement(Date currentDate) {

        String query = "select server._id, server.name, server.type, "
                + "coalesce (client.image, server.image) as image, "
                + "coalesce (client.deep_link, server.deep_link) as deep_link, "
                + "coalesce (client.message, server.message) as message, server.list_id, "
                + "coalesce (client.start_date, server.start_date) as start_date, "
                + "coalesce (client.end_date, server.end_date) as end_date, "
                + "coalesce (client.image_id, server.image_id) as image_id from re_engagement "
                + "server left join re_engagement_client client on server.name = client._id and "
                + "server.type != 'STATIC_TEXT' and server.type != 'STATIC_BANNER' "
                + "WHERE (type = 'STATIC_TEXT' or type = 'STATIC_BANNER' or server.name = client"
                + "._id) AND ((client.start_date is null AND client.end_date is null AND "
                + currentDate.getTime() + " BETWEEN server.start_date AND server.end_date) OR "
                + "( client.start_date is not null and client.end_date is not null and "
                + currentDate.getTime() + " BETWEEN client.start_date AND client.end_date)) ";

        Cursor cursor = database.rawQuery(query, null);

        ReEngagement reEngagement = null;
        List<ReEngagement> reEngagementList = new ArrayList<>();

        // The stored type text must name a Type constant, or valueOf throws
        // IllegalArgumentException.
        if (cursor.moveToFirst()) {
            if (cursor != null) {
                reEngagement = new ReEngagement(
                        cursor.getString(cursor.getColumnIndex("_id")),
                        cursor.getString(cursor.getColumnIndex("name")),
                        ReEngagement.Type.valueOf(cursor.getString(cursor.getColumnIndex("type"))),
                        cursor.getBlob(cursor.getColumnIndex("image")),
                        cursor.getString(cursor.getColumnIndex("deep_link")),
                        cursor.getString(cursor.getColumnIndex("message")),
                        new Date(cursor.getLong(cursor.getColumnIndex("start_date"))),
                        new Date(cursor.getLong(cursor.getColumnIndex("end_date"))),
                        cursor.getString(cursor.getColumnIndex("list_id")),
                        cursor.getInt(cursor.getColumnIndex("image_id"))
                );
            }
            reEngagement.toString();
            if (!cursor.isClosed()) {
                cursor.close();
            }
        } else {
            // With no active row the cursor is closed and null comes back.
            if (!cursor.isClosed()) {
                cursor.close();
            }

            int index = 0;
            for (int i = 0; i <= reEngagementList.size() - 1; i++) {

                if (reEngagementList.get(i).getId().equals(null)) {
                    index = i;
                    break;
                }
            }

            if (reEngagementList.size() > 0) {
                if (index + 1 <= reEngagementList.size() - 1) {
                    reEngagement = reEngagementList.get(index + 1);
                } else {
                    reEngagement = reEngagementList.get(0);
                }
            } else {
                reEngagement = null;
            }
        }
        return reEngagement;
    }
}
