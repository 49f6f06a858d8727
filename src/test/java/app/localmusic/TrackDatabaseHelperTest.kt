/*
 * Checks that opening a version 1 database again at version 2 gives a resume table that refuses a
 * second row and a usable recent table.
 */
package app.localmusic

import android.database.sqlite.SQLiteConstraintException
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TrackDatabaseHelperTest {
    @Test
    fun upgradeFromVersionOneAddsResumeTablesThatHoldOneRow() {
        val ctx = RuntimeEnvironment.getApplication()
        // Creating and closing at version 1 first makes the version 2 open run the upgrade from 1
        // to 2, not a fresh create.
        TrackDatabaseHelper(ctx, "t.db", null, 1).writableDatabase.close()
        val db = TrackDatabaseHelper(ctx, "t.db", null, 2).writableDatabase
        db.execSQL("INSERT INTO resume (id, track_key) VALUES (1, 'a')")
        db.execSQL("INSERT OR REPLACE INTO recent (track_key, played_at) VALUES ('a', 5)")
        assertEquals(1L, android.database.DatabaseUtils.queryNumEntries(db, "recent"))
        try {
            // A second id must break a constraint. If execSQL returns instead, the AssertionError
            // is thrown, and the catch for SQLiteConstraintException does not take it.
            db.execSQL("INSERT INTO resume (id, track_key) VALUES (2, 'b')")
            throw AssertionError("a second resume row was accepted")
        } catch (expected: SQLiteConstraintException) {
        }
        db.close()
    }
}
