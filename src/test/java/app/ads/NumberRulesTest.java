/*
 * Checks how numbers are normalised and validated, and how BlockDatabase matches numbers against
 * the block list: a lookup returns a nonzero id on a match and 0 otherwise.
 */
package app.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** How numbers are normalised, validated and matched against the block list. */
@RunWith(RobolectricTestRunner.class)
public class NumberRulesTest {

    @Test
    public void normalizingKeepsDigitsAndLeadingPlus() {
        // Spaces, hyphens and parentheses are dropped; only the digits and the leading plus
        // remain.
        assertEquals("+4570201234", Normalizing.normalizeToStored(" +45 70-20 (12) 34"));
        // A three-digit number counts as valid, while an empty string does not.
        assertTrue(Normalizing.isValid("112"));
        assertFalse(Normalizing.isValid(""));
    }

    @Test
    public void blockListMatchesOnLastSixDigitsAndShortNumbersExactly() {
        Application app = RuntimeEnvironment.getApplication();
        // Creating BlockDatabase first sets up the block table the raw inserts below rely on.
        BlockDatabase.getInstance(app);
        SQLiteDatabase db = app.openOrCreateDatabase("block.db", 0, null);
        // The long number is stored with its formatting, so matching must normalise the stored
        // value as well as the one looked up.
        for (String number : new String[]{"+45 70 20 12 34", "1813"}) {
            ContentValues row = new ContentValues();
            row.put("number", number);
            db.insert("block", null, row);
        }
        db.close();
        BlockDatabase blocks = BlockDatabase.getInstance(app);
        // "004570201234" and the stored "+45 70 20 12 34" share the last six digits 201234 and
        // match; "+4570201235" ends in 201235 and doesn't.
        assertNotEquals(0, blocks.findBlockedId("004570201234"));
        assertEquals(0, blocks.findBlockedId("+4570201235"));
        // The short number "1813" matches only itself: "18130" is not found, and a null number
        // returns 0 instead of throwing.
        assertNotEquals(0, blocks.findBlockedId("1813"));
        assertEquals(0, blocks.findBlockedId("18130"));
        assertEquals(0, blocks.findBlockedId(null));
    }
}
