/*
 * Changes only position_ms of resume row 1, and only when a resume row already exists, so a
 * position alone never creates a row.
 */
package app.localmusic

import android.content.ContentValues
import android.content.Context

class UpdateResumePosition(private val appContext: Context, private val positionMs: Long) : () -> Unit {
    override fun invoke() {
        UserStateStore.ensureInitialized(appContext)
        val db = MusicLibraryStore.getDatabase(appContext)
        if (UserStateStore.readResume(db) != null) {
            db.update("resume", ContentValues(1).apply { put("position_ms", positionMs) }, "id=1", null)
        }
    }
}
