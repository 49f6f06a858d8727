/*
 * Writes one like or unlike for a track into the liked table inside a transaction, then reloads
 * likedCache from the database. Stored keys are matched to the track through
 * GlobalMusicState.matches. An unlike removes every matching key, and a like inserts a row only
 * when no key matches. The entries map is updated from likedAt in finally, after the database
 * work.
 */
package app.localmusic

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase

class SetLikedTask(
    private val app: Context,
    private val liked: Boolean,
    private val trackKey: String,
    private val track: Track,
    private val likedAt: Long,
) : () -> Unit {
    override fun invoke() {
        try {
            LikedTracksStore.ensureInitialized(app)
            val db = MusicLibraryStore.getDatabase(app)
            db.beginTransaction()
            try {
                val existingKeys = LikedTracksStore.loadLikedKeys(db).filter { key ->
                    GlobalMusicState.matches(track, key)
                }
                if (liked) {
                    if (existingKeys.isEmpty()) {
                        val values = ContentValues(2).apply {
                            put("track_key", trackKey)
                            // The stored time is the current clock; likedAt only feeds the
                            // in-memory entry.
                            put("liked_at", System.currentTimeMillis())
                        }
                        db.insertWithOnConflict("liked", null, values, SQLiteDatabase.CONFLICT_REPLACE)
                        // Trims the table to 500 rows using the liked_at column.
                        LikedTracksStore.trimTable(db, "liked", "liked_at", 500)
                    }
                } else {
                    for (key in existingKeys) {
                        db.delete("liked", "track_key=?", arrayOf(key))
                    }
                }
                db.setTransactionSuccessful()
            } finally {
                db.endTransaction()
            }
            // Skipped when any step above throws, so likedCache then keeps its previous keys.
            LikedTracksStore.likedCache = LikedTracksStore.loadLikedKeys(db)
        } finally {
            // The in-memory entry is updated even when the database write fails.
            LikedTracksStore.entries.compute(trackKey) { key, entry -> ClearMatchingResult(likedAt).invoke(key, entry) }
        }
    }
}
