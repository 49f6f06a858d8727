/*
 * Keeps a SQLite copy of the scanned music library in the "tracks" and "meta" tables, with each
 * track keyed by its normalized path in lowercase. Scan results become PreparedTrack entries, are
 * compared with the rows already stored, and only new or differing rows are written. syncTracks
 * reconciles a whole scan in one transaction: it upserts, deletes rows not seen in the scan and
 * records scanned_at. insertTracks only upserts a batch. Every read and write goes through one
 * lazily created helper that all threads share.
 */
package app.localmusic

import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import app.localmusic.LocalMusicState.normalizePath
import app.log.Logger
import java.io.File
import java.util.HashMap
import java.util.HashSet
import java.util.Locale

object MusicLibraryStore {
    @Volatile
    private var helper: TrackDatabaseHelper? = null

    // 待落盘的曲目条目，key 为规范化路径的小写形式
    private data class PreparedTrack(
        val path: String,
        val key: String,
        val title: String,
        val artist: String,
        val album: String,
        val durationMs: Long,
        val mtime: Long,
        val size: Long,
        val uri: String,
        val msId: Long,
        val albumId: Long,
        val mime: String?
    )

    private fun List<LocalMusicTrack>.toTrackEntries(): List<PreparedTrack> {
        if (isEmpty()) return emptyList()
        return mapNotNullTo(ArrayList(size)) { item ->
            // 跳过空路径，其余按规范化后的路径取文件信息
            val path = item.path?.trim()?.takeIf { it.isNotEmpty() }?.let { normalizePath(it) }
                ?: return@mapNotNullTo null
            val file = File(path)
            val exists = file.isFile
            PreparedTrack(
                path = path,
                key = path.lowercase(Locale.ROOT),
                title = item.title,
                artist = item.artist,
                album = item.album,
                durationMs = item.durationMs ?: 0L,
                mtime = if (exists) file.lastModified() else 0L,
                size = if (exists) file.length() else 0L,
                uri = item.uri.toString(),
                msId = if (item.uri.scheme.equals(ContentResolver.SCHEME_CONTENT, true)) item.id else 0L,
                albumId = item.albumId ?: 0L,
                mime = item.mimeType
            )
        }
    }

    /**
     * Loads every stored row into a map whose keys are built the same way as PreparedTrack.key, so
     * upsertTracks and syncTracks can match a scanned entry to a stored row regardless of path
     * case.
     */
    private fun SQLiteDatabase.loadExistingTracks(): HashMap<String, TrackRow> {
        val existing = HashMap<String, TrackRow>(256)
        query(
            "tracks",
            arrayOf("path", "title", "artist", "album", "duration_ms", "mtime", "size", "uri", "ms_id", "album_id", "mime"),
            null,
            null,
            null,
            null,
            null
        ).use { cursor ->
            val pathIdx = cursor.getColumnIndexOrThrow("path")
            val titleIdx = cursor.getColumnIndexOrThrow("title")
            val artistIdx = cursor.getColumnIndexOrThrow("artist")
            val albumIdx = cursor.getColumnIndexOrThrow("album")
            val durationIdx = cursor.getColumnIndexOrThrow("duration_ms")
            val mtimeIdx = cursor.getColumnIndexOrThrow("mtime")
            val sizeIdx = cursor.getColumnIndexOrThrow("size")
            val uriIdx = cursor.getColumnIndexOrThrow("uri")
            val msIdIdx = cursor.getColumnIndexOrThrow("ms_id")
            val albumIdIdx = cursor.getColumnIndexOrThrow("album_id")
            val mimeIdx = cursor.getColumnIndexOrThrow("mime")
            while (cursor.moveToNext()) {
                // The stored path is trimmed before use, and rows with a null or blank path are
                // left out of the map.
                val rawPath = cursor.getString(pathIdx)?.trim().orEmpty()
                if (rawPath.isEmpty()) continue
                val key = normalizePath(rawPath).lowercase(java.util.Locale.ROOT)
                // When two stored paths collapse to the same key, only the first row the cursor
                // returns is kept in the map.
                existing.putIfAbsent(
                    key,
                    TrackRow(
                        path = rawPath,
                        title = cursor.getString(titleIdx).orEmpty(),
                        artist = cursor.getString(artistIdx).orEmpty(),
                        album = cursor.getString(albumIdx).orEmpty(),
                        durationMs = cursor.getLong(durationIdx),
                        mtime = cursor.getLong(mtimeIdx),
                        size = cursor.getLong(sizeIdx),
                        uri = cursor.getString(uriIdx),
                        msId = cursor.getLong(msIdIdx),
                        albumId = cursor.getLong(albumIdIdx),
                        mime = cursor.getString(mimeIdx)
                    )
                )
            }
        }
        return existing
    }

    // 返回 (新增数, 更新数, 未变数)
    private fun SQLiteDatabase.upsertTracks(
        existing: HashMap<String, TrackRow>,
        entries: List<PreparedTrack>,
        seenPathOut: HashSet<String>?
    ): Triple<Int, Int, Int> {
        var changedAdd = 0
        var changedUpdate = 0
        var unchangedCount = 0
        // A single ContentValues is reused for the whole loop and cleared before each row, so no
        // column from the previous entry carries over.
        val values = ContentValues(11)
        for (entry in entries) {
            // The key is recorded before the comparison, so unchanged entries also count as seen;
            // syncTracks relies on this to keep them from being deleted.
            seenPathOut?.add(entry.key)
            val old = existing[entry.key]
            // Compares every column, including the exact path text. A stored "/Music/A.mp3" and a
            // scanned "/music/a.mp3" share a key but are counted as an update, not as unchanged.
            val unchanged = old != null &&
                old.path == entry.path &&
                old.title == entry.title &&
                old.artist == entry.artist &&
                old.album == entry.album &&
                old.durationMs == entry.durationMs &&
                old.mtime == entry.mtime &&
                old.size == entry.size &&
                old.uri == entry.uri &&
                old.msId == entry.msId &&
                old.albumId == entry.albumId &&
                old.mime == entry.mime
            if (unchanged) {
                unchangedCount++
                continue
            }
            values.clear()
            values.put("path", entry.path)
            values.put("title", entry.title)
            values.put("artist", entry.artist)
            values.put("album", entry.album)
            values.put("duration_ms", entry.durationMs)
            values.put("mtime", entry.mtime)
            values.put("size", entry.size)
            values.put("uri", entry.uri)
            values.put("ms_id", entry.msId)
            values.put("album_id", entry.albumId)
            values.put("mime", entry.mime)
            // With CONFLICT_REPLACE, a row that breaks a uniqueness constraint of the table
            // replaces the conflicting row instead of failing the insert.
            insertWithOnConflict("tracks", null, values, SQLiteDatabase.CONFLICT_REPLACE)
            // Counts as added or updated only by whether the key was in the preloaded map, not by
            // what the insert returned.
            if (old == null) changedAdd++ else changedUpdate++
        }
        return Triple(changedAdd, changedUpdate, unchangedCount)
    }

    /**
     * Deletes in groups of 200 bound parameters so that no statement exceeds SQLite's variable
     * limit; for example, 450 paths run as 200, 200 and 50. Each path is matched against the
     * stored text exactly.
     */
    private fun SQLiteDatabase.deleteTracksByPath(paths: List<String>): Int {
        var total = 0
        paths.chunked(200).forEach { chunk ->
            val where = "path IN (${chunk.joinToString(",") { "?" }})"
            total += delete("tracks", where, chunk.toTypedArray())
        }
        return total
    }

    /**
     * Uses double-checked creation so only one helper is created. The application context is
     * stored so that no Activity is held by the singleton.
     */
    fun getDatabase(context: Context): SQLiteDatabase {
        val appContext = context.applicationContext
        val instance = helper ?: synchronized(this) {
            helper ?: TrackDatabaseHelper(appContext, "local_music_library.db", null, 2).also { helper = it }
        }
        return instance.writableDatabase
    }

    /**
     * Same as getDatabase.
     */
    fun open(context: Context): SQLiteDatabase = getDatabase(context)

    /** The user-state tables (recent, liked, resume) share this database; they are migrated first. */
    fun ensureReady(context: Context) = LikedTracksStore.ensureMigrated(context)

    /**
     * Delegates to LikedTracksStore, because the resume state lives in this same database.
     */
    fun loadResume(db: SQLiteDatabase): ResumeRecord? = LikedTracksStore.readResume(db)

    /**
     * Returns the stored rows together with the last scan time. scanned_at is stored as text; a
     * missing row or a non-numeric value gives 0. Any failure is logged and yields an empty list
     * with 0, so callers cannot tell a failure apart from an empty library.
     */
    fun loadLibrary(context: Context): Pair<List<TrackRow>, Long> {
        return runCatching {
            val db = getDatabase(context)
            val scannedAt = db.query(
                "meta",
                arrayOf("value"),
                "key=?",
                arrayOf("scanned_at"),
                null,
                null,
                null
            ).use { cursor ->
                if (cursor.moveToFirst()) cursor.getString(0)?.toLongOrNull() ?: 0L else 0L
            }
            val tracks = ArrayList<TrackRow>(256)
            db.query(
                "tracks",
                arrayOf("path", "title", "artist", "album", "duration_ms", "mtime", "size", "uri", "ms_id", "album_id", "mime"),
                null,
                null,
                null,
                null,
                null
            ).use { cursor ->
                val pathIdx = cursor.getColumnIndexOrThrow("path")
                val titleIdx = cursor.getColumnIndexOrThrow("title")
                val artistIdx = cursor.getColumnIndexOrThrow("artist")
                val albumIdx = cursor.getColumnIndexOrThrow("album")
                val durationIdx = cursor.getColumnIndexOrThrow("duration_ms")
                val mtimeIdx = cursor.getColumnIndexOrThrow("mtime")
                val sizeIdx = cursor.getColumnIndexOrThrow("size")
                val uriIdx = cursor.getColumnIndexOrThrow("uri")
                val msIdIdx = cursor.getColumnIndexOrThrow("ms_id")
                val albumIdIdx = cursor.getColumnIndexOrThrow("album_id")
                val mimeIdx = cursor.getColumnIndexOrThrow("mime")
                // Unlike loadExistingTracks, this loop does not merge rows by key; it only skips
                // blank paths.
                while (cursor.moveToNext()) {
                    val rawPath = cursor.getString(pathIdx)?.trim().orEmpty()
                    if (rawPath.isEmpty()) continue
                    tracks.add(
                        TrackRow(
                            path = rawPath,
                            title = cursor.getString(titleIdx).orEmpty(),
                            artist = cursor.getString(artistIdx).orEmpty(),
                            album = cursor.getString(albumIdx).orEmpty(),
                            durationMs = cursor.getLong(durationIdx),
                            mtime = cursor.getLong(mtimeIdx),
                            size = cursor.getLong(sizeIdx),
                            uri = cursor.getString(uriIdx),
                            msId = cursor.getLong(msIdIdx),
                            albumId = cursor.getLong(albumIdIdx),
                            mime = cursor.getString(mimeIdx)
                        )
                    )
                }
            }
            tracks to scannedAt
        }.onFailure { e ->
            Logger.e("加载曲库失败", e)
        }.getOrDefault(emptyList<TrackRow>() to 0L)
    }

    // 按规范化 path 的小写建 Map
    fun loadTrackMap(context: Context): Map<String, TrackRow> {
        // Kotlin's lowercase() is locale-independent, so these keys match the Locale.ROOT keys
        // used when writing.
        val (tracks, _) = loadLibrary(context)
        if (tracks.isEmpty()) return emptyMap()
        val result = HashMap<String, TrackRow>(tracks.size * 2)
        tracks.forEach { track ->
            val key = normalizePath(track.path).lowercase()
            result.putIfAbsent(key, track)
        }
        return result
    }

    // 增量落盘：新增/变更 upsert，缺失 delete，并记录扫描时间
    fun syncTracks(context: Context, tracks: List<LocalMusicTrack>, scannedAt: Long) {
        // Entries, including their file checks on disk, are built before the database is opened.
        val entries = tracks.toTrackEntries()
        runCatching {
            val db = getDatabase(context)
            db.beginTransaction()
            try {
                val existing = db.loadExistingTracks()
                // The set is pre-sized from the entry count, with a floor of 16.
                val expectedKeys = HashSet<String>(maxOf(entries.size, 16) * 2)
                val (added, updated, unchanged) = db.upsertTracks(existing, entries, expectedKeys)
                // Stored rows whose key did not appear in this scan are removed, including tracks
                // the scan skipped for a blank path. They are deleted by their stored path text.
                val removedPaths = existing.entries
                    .filter { it.key !in expectedKeys }
                    .map { it.value.path }
                val deleted = if (removedPaths.isEmpty()) 0 else db.deleteTracksByPath(removedPaths)
                // scanned_at is written with CONFLICT_REPLACE inside the same transaction, so the
                // scan time changes only if the upserts and deletes commit as well.
                val meta = ContentValues(2).apply {
                    put("key", "scanned_at")
                    put("value", scannedAt.toString())
                }
                db.insertWithOnConflict("meta", null, meta, SQLiteDatabase.CONFLICT_REPLACE)
                // If any earlier step throws, this line is skipped and endTransaction in the
                // finally block rolls everything back; runCatching then logs the error.
                db.setTransactionSuccessful()
                Logger.i("曲库增量落盘 +$added ~$updated -$deleted =$unchanged")
            } finally {
                db.endTransaction()
            }
        }.onFailure { e ->
            Logger.e("增量落盘失败", e)
        }
    }

    // 分批增量插入：仅 upsert，不删除旧记录
    fun insertTracks(context: Context, tracks: ArrayList<LocalMusicTrack>) {
        // Batches are checked against a freshly loaded stored map each time, inside their own
        // transaction.
        if (tracks.isEmpty()) return
        val entries = tracks.toTrackEntries()
        if (entries.isEmpty()) return
        runCatching {
            val db = getDatabase(context)
            db.beginTransaction()
            try {
                val existing = db.loadExistingTracks()
                // Passing null for the seen set means nothing is tracked for deletion; stale rows
                // remain until the next syncTracks.
                val (added, updated, _) = db.upsertTracks(existing, entries, null)
                db.setTransactionSuccessful()
                // The log line is written only when a row was actually added or changed.
                if (added + updated > 0) {
                    Logger.i("曲库分批落盘 +$added ~$updated")
                }
            } finally {
                db.endTransaction()
            }
        }.onFailure { e ->
            Logger.e("分批落盘失败", e)
        }
    }

}
