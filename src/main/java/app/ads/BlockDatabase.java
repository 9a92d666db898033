/*
 * Looks up phone numbers in a local SQLite table of blocked numbers. getInstance keeps one shared
 * object whose constructor opens the database through the inner helper, which creates the table on
 * first use and rebuilds it on a version change. findBlockedId scans every stored row and compares
 * the given number with each one by a six-character suffix rule, returning the id of the first
 * match or 0.
 */
package app.ads;

import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.HashMap;

/**
 * Database access for blocked numbers
 */
public final class BlockDatabase {

    /**
     * The one object for the application context, kept open for later lookups.
     */
    private static BlockDatabase instance = null;
    private static final UriMatcher uriMatcher;

    static {
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI("com.calldorado", "block", 1);
        uriMatcher.addURI("com.calldorado", "block/#", 2);
        uriMatcher.addURI("com.calldorado", "block/filter/*", 3);
    }

    private SQLiteDatabase database;
    private BlockDbHelper dbHelper;
    private final Context context;

    private static HashMap<String, String> columnMap = new HashMap<String, String>();

    static {
        columnMap.put("_id", "_id");
        columnMap.put("name", "name");
        columnMap.put("number", "number");
        columnMap.put("dateCreated", "dateCreated");
        columnMap.put("dateLast", "dateLast");
        columnMap.put("count", "count");
    }

    /**
     * If opening fails, the error is logged and database stays null: lookups then find nothing,
     * and the next getInstance tries to open it again.
     */
    private BlockDatabase(final Context context) {

        this.context = context;
        dbHelper = new BlockDbHelper(context.getApplicationContext());

        try {
            database = dbHelper.getWritableDatabase();
        } catch (SQLiteException e) {
            Logger.error("CIA_Blocking", "Block exception. e = " + e.getMessage());
        }
    }

    /**
     * Opens the database once per application context and hands out that object again. Returns
     * null when the package check fails, so callers must check.
     */
    public static BlockDatabase getInstance(final Context context) {

        if (PackageValidator.isValid(context.getApplicationContext().getPackageName())) {
            // A new object is built when none exists, when the last attempt left the database
            // unopened, or when the caller's application context differs from the cached one;
            // otherwise the open object is reused.
            if (instance == null || instance.database == null || instance.context != context.getApplicationContext()) {
                instance = new BlockDatabase(context.getApplicationContext());
            }
        } else {
            // A failed package check also clears the cached object, so a later valid call opens
            // the database afresh.
            instance = null;
        }
        return instance;
    }

    /**
     * Closes the helper when the object is collected, for example an object that getInstance has
     * replaced and nothing else references.
     */
    @Override
    protected void finalize() throws Throwable {
        dbHelper.close();
        super.finalize();
    }

    /**
     * Returns the _id of the first stored row whose number matches, or 0 when the database is not
     * open, the table is empty, the number is null or nothing matches. Rows come in whatever order
     * the query returns them, since no ORDER BY is given.
     */
    public int findBlockedId(final String number) {

        int blockedId = 0;
        final String[] columns = new String[]{"_id", "number"};
        final Cursor cursor = database == null ? null : database.query("block", columns, null, null, null, null, null);

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                boolean found;
                do {
                    found = false;
                    final String contactNumber = cursor.getString(cursor.getColumnIndex("number"));

                    // Skip if either number is null
                    if (number != null && contactNumber != null) {

                        final String search = Normalizing.normalizeToStored(number);
                        final String contact = Normalizing.normalizeToStored(contactNumber);
                        // Only the last six characters of the normalized search number take part;
                        // a shorter number is kept whole.
                        final String searchNumber = search.length() > 6 ? search
                                .substring(search.length() - 6) : search;

                        // Example: a normalized search of 12345678 gives 345678, which matches any
                        // stored number containing it, such as 0012345678; a search of 112 matches
                        // only a stored 112 exactly.
                        if (searchNumber.length() < 6) {
                            // Short numbers must match exactly
                            if (contact.compareTo(searchNumber) == 0) {
                                found = true;
                            }
                        } else if (searchNumber.length() >= 6) {
                            // Longer numbers match on their last six digits
                            if (contact.contains(searchNumber)) {
                                found = true;
                            }
                        }

                        // The reverse check also counts a short stored entry equal to the search,
                        // or a stored number whose last six characters appear inside the search
                        // number, e.g. stored 345678 against search 9912345678.
                        if (!found) {

                            // Same comparison the other way round
                            final String contactNumberN = contact.length() > 6 ? contact
                                    .substring(contact.length() - 6) : contact;

                            if (contactNumberN.length() < 6) {
                                if (search.compareTo(contactNumberN) == 0) {
                                    found = true;
                                }
                            } else if (contactNumberN.length() >= 6) {
                                if (search.contains(contactNumberN)) {
                                    found = true;
                                }
                            }
                        }
                    }

                    // The loop ends right after the first match, so later duplicate entries never
                    // replace this id.
                    if (found) {
                        blockedId = cursor.getInt(cursor.getColumnIndex("_id"));
                    }

                } while (cursor.moveToNext() && !found);
            }
            cursor.close();
        }

        return blockedId;
    }

    /**
     * Schema version 1 in the file block.db; raising the version number runs onUpgrade, which
     * drops the table with all blocked numbers before recreating it empty.
     */
    final class BlockDbHelper extends SQLiteOpenHelper {

        BlockDbHelper(final Context context) {
            super(context, "block.db", null, 1);
        }

        @Override
        public void onCreate(final SQLiteDatabase db) {

            db.execSQL("CREATE TABLE block (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "name VARCHAR(255),"
                    + "number VARCHAR(255),"
                    + "dateCreated LONG,"
                    + "dateLast LONG,"
                    + "count LONG);"
            );
        }

        @Override
        public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {

            Logger.log("CIA_Blocking",
                    "Upgrading database from version " + oldVersion + " to " + newVersion + ", which will destroy all old data");

            db.execSQL("DROP TABLE IF EXISTS block");
            onCreate(db);
        }
    }
}
