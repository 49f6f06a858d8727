/*
 * Saves the playback resume point as the single resume row with id 1, all inside one database
 * transaction. When a queue is given, it also rewrites the resume_queue table. The stored
 * whole_queue flag is read first and feeds the recomputed flag, which decides whether any queue
 * keys are stored.
 */
package app.localmusic

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase

class SaveResumeTask(
    private val appContext: Context,
    private val position: Int, private val limit: Int, private val restoreQueue: Boolean,
    private val queue: List<String>?, private val trackKey: String?, private val positionMs: Long,
    private val title: String?, private val artist: String?, private val album: String?,
    private val durationMs: Long, private val uri: String?, private val path: String?,
    private val msId: Long, private val albumId: Long
) : () -> Unit {
    override fun invoke() {
        UserStateStore.ensureInitialized(appContext)
        val db = MusicLibraryStore.getDatabase(appContext)
        var wholeQueue = false
        var startedFromQueue = false
        var singleRestored = false
        db.beginTransaction()
        // A failed read ends the transaction without marking it successful, so the transaction
        // rolls back and the error is rethrown.
        try {
            val existing = UserStateStore.readResume(db)
            wholeQueue = existing?.wholeQueue ?: false
            // E.g. position 250 with limit 250 gives true, while position 150 or limit 0 gives
            // false.
            startedFromQueue = position > 200 && limit > 0 && position >= limit
            // Because position is an Int, the range [1, 2) means position must be exactly 1.
            singleRestored = restoreQueue && wholeQueue && position >= 1 && position < 2
        } catch (e: Throwable) {
            db.endTransaction()
            throw e
        }
        // With a queue given, whole_queue is recomputed; otherwise the stored flag is kept.
        if (queue != null) wholeQueue = startedFromQueue || singleRestored
        try {
            // CONFLICT_REPLACE on id 1 overwrites the previous resume row.
            db.insertWithOnConflict("resume", null, ContentValues(12).apply {
                put("id", 1); put("track_key", trackKey); put("position_ms", positionMs)
                put("title", title); put("artist", artist); put("album", album)
                put("duration_ms", durationMs); put("uri", uri); put("path", path)
                put("ms_id", msId); put("album_id", albumId); put("whole_queue", if (wholeQueue) 1 else 0)
            }, SQLiteDatabase.CONFLICT_REPLACE)
            if (queue != null) {
                // Old queue rows are always cleared, and when wholeQueue is set none are added
                // back.
                db.delete("resume_queue", null, null)
                if (!wholeQueue) {
                    val cv = ContentValues(2)
                    var ord = 0
                    // Only the first 200 keys are used. Blank keys are skipped but still consume
                    // an ord, e.g. ["a", " ", "b"] stores a at 0 and b at 2.
                    for (k in queue.take(200)) {
                        val key = k.trim()
                        if (key.isNotEmpty()) {
                            cv.clear(); cv.put("sort_ord", ord); cv.put("track_key", key)
                            db.insertWithOnConflict("resume_queue", null, cv, SQLiteDatabase.CONFLICT_REPLACE)
                        }
                        ord += 1
                    }
                }
            }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }
}
