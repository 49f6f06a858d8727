/*
 * Keeps recent, liked and resume records in database tables reached through AppDatabase. It also
 * keeps in-memory mirrors of the recent and liked key lists so the main thread can read them
 * without touching disk. Database work goes through one single-thread executor: execute posts work
 * without waiting, and runWithFallback blocks for a Boolean result; if submitting throws, each
 * runs the work on another thread or on the caller. ensureMigrated must succeed before the tables
 * are trusted, and preload runs it and then fills both mirrors. Until that is done, isLiked and
 * loadResume return null on the main thread instead of reading disk.
 */
package app.localmusic

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.os.Handler
import android.os.Looper
import app.log.Logger
import java.util.concurrent.Callable
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Future
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

/**
 * 最近常听 / 我喜欢 / 续播（断点）的持久化存储。
 *
 * 数据落在数据库（[AppDatabase]）里：
 *   - recent(track_key, played_at)                  最近常听，按时间倒序读取最近 80 条
 *   - liked(track_key, liked_at)                    我喜欢，按时间倒序读取最近 500 条
 *   - resume(id=1, track_key, position_ms, ...)     当前进度，一行
 *   - resume_queue(sort_ord, track_key)             续播时的队列快照
 *
 * 升级路径：首次访问时若 meta 表中的 user_prefs_migrated_v1 未置位，
 * 读取旧 SharedPreferences 三套字段写入新表，迁移完成后把旧字段删除。
 *
 * 线程：所有 IO 在 io 单线程池进行。主线程的查询走内存缓存，缓存未就绪时只触发预热。
 */
object LikedTracksStore {
    /**
     * Mirror of up to 80 recent keys, newest first, or null until preload or a caller sets it. It
     * is volatile so a list assigned on the io thread is seen by main-thread readers.
     */
    @Volatile
    var recentCache: List<String>? = null

    /**
     * Mirror of up to 500 liked keys, newest first. isLiked checks it when no actionCache entry
     * matches, and replaces it after any disk read.
     */
    @Volatile
    var likedCache: List<String>? = null

    // 首次访问触发迁移；之后所有 DB 写都直接走 DB，主线程只做内存缓存读。
    val migrated = AtomicBoolean(false)

    /**
     * Keyed by track key. isLiked scans every entry whose key matches the track and uses the one
     * with the largest time, so an entry here always wins over likedCache.
     */
    val actionCache = ConcurrentHashMap<String, CacheEntry>()

    /**
     * Reached by callers only through likeVersion.
     */
    private val sequence = AtomicLong(0)

    // 用户态存储 IO 单独用一条单线程。
    private val ioExecutor = ThreadPoolExecutor(
        1,
        1,
        1L,
        TimeUnit.SECONDS,
        LinkedBlockingQueue<Runnable>(),
        ThreadFactory { runnable -> Thread(runnable, "local-music-user-io") },
    ).apply { allowCoreThreadTimeOut(true) }

    val mainHandler = Handler(Looper.getMainLooper())

    private val listeners = CopyOnWriteArrayList<(() -> Unit)?>()

    /**
     * Once set by the first preload, any later preload returns at once.
     */
    val preloading = AtomicBoolean(false)

    /**
     * Lets the main thread post the migration task at most once. isMigrationRunning also reads it.
     */
    private val migrationScheduled = AtomicBoolean(false)

    /**
     * Deletes the rows with the smallest orderColumn until about keep rows remain. table and
     * orderColumn go into the SQL text as given, so they must be real identifiers.
     */
    fun trimTable(
        db: SQLiteDatabase,
        table: String,
        orderColumn: String,
        keep: Int
    ) {
        val total = db.compileStatement("SELECT COUNT(*) FROM $table").use { it.simpleQueryForLong() }
        // Example: with 85 rows and keep 80, extra is 5, so the 5 oldest keys are selected. When
        // keep is at least the row count, nothing happens.
        val extra = total - keep
        if (extra <= 0) return
        db.rawQuery(
            "SELECT track_key FROM $table ORDER BY $orderColumn ASC LIMIT ?",
            arrayOf(extra.toString())
        ).use { cursor ->
            val idx = cursor.getColumnIndexOrThrow("track_key")
            while (cursor.moveToNext()) {
                val key = cursor.getString(idx) ?: continue
                // The delete is by key, so every row sharing that key is removed, not only the
                // selected one.
                db.delete(table, "track_key=?", arrayOf(key))
            }
        }
    }

    /** 删除旧 SharedPreferences 数据。 */
    private fun clearLegacyPrefs(context: Context) {
        // Removes exactly the fields migrateLegacy reads. apply() writes in the background and
        // does not report failure.
        context.getSharedPreferences("local_music_prefs", Context.MODE_PRIVATE)
            .edit()
            .remove("recent_track_keys")
            .remove("liked_track_keys")
            .remove("last_track_key")
            .remove("last_position_ms")
            .remove("last_title")
            .remove("last_artist")
            .remove("last_album")
            .remove("last_duration_ms")
            .remove("last_uri")
            .remove("last_path")
            .remove("last_id")
            .remove("last_album_id")
            .remove("last_queue_keys")
            .remove("last_queue_whole")
            .apply()
    }

    /**
     * 清除与 [track] 对应的续播记录。主线程上投递到 io 线程并限时等待，其他线程同步执行。
     */
    fun clearResume(context: Context, track: Track) {
        // The application context is kept because the task may still run on the io thread after
        // the caller is gone.
        val appContext = context.applicationContext
        // Both tables are cleared only when the stored resume key matches track, so the queue
        // snapshot never outlives its position row.
        val task: () -> Unit = {
            val db = AppDatabase.getDatabase(appContext)
            val record = readResume(db)
            if (record != null && TrackKeys.matches(track, record.trackKey)) {
                db.delete("resume", null, null)
                db.delete("resume_queue", null, null)
            }
        }
        // The main thread posts the task and waits for a bounded time. Other threads block through
        // runWithFallback with no time limit.
        if (isMainThread()) {
            val future: Future<*>
            try {
                // Submitting can throw, for example when the executor rejects the task; the catch
                // below then runs the task elsewhere.
                future = ioExecutor.submit(Runnable {
                    runCatching { task() }.onFailure { Logger.w("清续播失败: ${it.message}", it) }
                })
            } catch (t: Throwable) {
                Logger.w("清续播失败: ${t.message}", t)
                // On the main thread the fallback runs on a new daemon thread and is not waited
                // for, so the caller is not blocked by disk work.
                if (isMainThread()) {
                    try {
                        Thread(Runnable {
                            runCatching { task() }.onFailure { Logger.w("清续播失败: ${it.message}", it) }
                        }, "local-music-user-io-fb").apply { isDaemon = true }.start()
                    } catch (t2: Throwable) {
                        Logger.w("清续播失败: ${t2.message}", t2)
                    }
                    return
                }
                // Off the main thread the task runs inline on the caller.
                runCatching { task() }.onFailure { Logger.w("清续播失败: ${it.message}", it) }
                return
            }
            // On the main thread 5000 clamped into 0..800 gives 800 ms; on other threads the wait
            // stays 5000 ms.
            val timeoutMs = if (isMainThread()) 5000L.coerceIn(0L, 800L) else 5000L.coerceAtLeast(0L)
            try {
                // A timeout does not cancel the task. It keeps running on the io thread after this
                // wait gives up.
                future.get(timeoutMs, TimeUnit.MILLISECONDS)
            } catch (e: TimeoutException) {
                Logger.w("清续播超时", e)
            } catch (t: Throwable) {
                Logger.w("清续播失败: ${t.message}", t)
            }
        } else {
            runWithFallback("清续播失败", task)
        }
    }

    /**
     * Runs block without waiting. Errors inside block are logged and not rethrown. If the executor
     * refuses the task, a daemon thread runs it, and that work is then no longer ordered with the
     * io queue.
     */
    private fun execute(logTag: String, block: () -> Unit) {
        try {
            ioExecutor.execute {
                runCatching { block() }.onFailure { Logger.w("$logTag: ${it.message}", it) }
            }
            return
        } catch (t: Throwable) {
            Logger.w("$logTag: ${t.message}", t)
        }
        runCatching {
            Thread(Runnable {
                runCatching { block() }.onFailure { Logger.w("$logTag: ${it.message}", it) }
            }, "local-music-user-io-fb").apply { isDaemon = true }.start()
        }.onFailure {
            Logger.w("$logTag: ${it.message}", it)
        }
    }

    private fun isMainThread(): Boolean = android.os.Looper.myLooper() == android.os.Looper.getMainLooper()

    // 迁移未完成，或主线程上 io 队列仍忙时，不能直接读库
    private fun isNotReady(): Boolean = !migrated.get() || isMainThread() && isBusy()

    /**
     * True while the io thread is running a task or has tasks queued. Main-thread readers use it
     * to stay off disk while preload or migration is pending.
     */
    private fun isBusy(): Boolean = ioExecutor.activeCount > 0 || ioExecutor.queue.isNotEmpty()

    /**
     * Returns the newest 500 liked keys. Null or blank keys are dropped, so the list can be
     * shorter than the rows read.
     */
    fun readLikedKeys(db: SQLiteDatabase): MutableList<String> =
        db.query(
            "liked",
            arrayOf("track_key"),
            null, null, null, null,
            "liked_at DESC",
            "500"
        ).use { cursor ->
            val out = ArrayList<String>(cursor.count)
            val keyIdx = cursor.getColumnIndexOrThrow("track_key")
            while (cursor.moveToNext()) {
                val key = cursor.getString(keyIdx)?.trim().orEmpty()
                if (key.isNotEmpty()) out.add(key)
            }
            out
        }

    /**
     * Reads the single row with id 1. Returns null when that row is missing or its key is blank.
     */
    fun readResume(db: SQLiteDatabase): ResumeRecord? =
        db.query(
            "resume",
            arrayOf(
                "track_key", "position_ms", "title", "artist", "album", "duration_ms", "uri", "path",
                "ms_id", "album_id", "whole_queue"
            ),
            "id=1", null, null, null, null
        ).use { cursor ->
            if (!cursor.moveToFirst()) return@use null
            val key = cursor.getString(cursor.getColumnIndexOrThrow("track_key"))?.trim().orEmpty()
            if (key.isEmpty()) return@use null
            // Negative position and duration become 0, a blank path becomes null, and any nonzero
            // whole_queue value counts as true.
            ResumeRecord(
                key,
                cursor.getLong(cursor.getColumnIndexOrThrow("position_ms")).coerceAtLeast(0L),
                cursor.getString(cursor.getColumnIndexOrThrow("title")).orEmpty(),
                cursor.getString(cursor.getColumnIndexOrThrow("artist")).orEmpty(),
                cursor.getString(cursor.getColumnIndexOrThrow("album")).orEmpty(),
                cursor.getLong(cursor.getColumnIndexOrThrow("duration_ms")).coerceAtLeast(0L),
                cursor.getString(cursor.getColumnIndexOrThrow("uri")).orEmpty(),
                cursor.getString(cursor.getColumnIndexOrThrow("path"))?.takeIf { !it.isBlank() },
                cursor.getLong(cursor.getColumnIndexOrThrow("ms_id")),
                cursor.getLong(cursor.getColumnIndexOrThrow("album_id")),
                cursor.getInt(cursor.getColumnIndexOrThrow("whole_queue")) != 0,
            )
        }

    /**
     * All three sections are written in one transaction. If any write throws, no changes are kept
     * and the exception reaches ensureMigrated, which leaves migrated false. The returned value
     * carries only counts for the log line.
     */
    private fun migrateLegacy(context: Context, db: SQLiteDatabase): BarStyleResolver {
        val prefs = context.getSharedPreferences("local_music_prefs", Context.MODE_PRIVATE)
        var recentCount = 0
        var likedCount = 0
        var resumeSaved = false
        db.beginTransaction()
        try {
            // 最近常听
            val recentRaw = prefs.getString("recent_track_keys", "").orEmpty()
            // Old lists stored keys joined by the U+0001 character. Empty pieces are skipped, so
            // an empty or missing string gives no rows.
            val recentKeys = recentRaw
                .split("\u0001")
                .map { it.trim() }
                .filter { it.isNotEmpty() }
            recentCount = recentKeys.size
            if (recentKeys.isNotEmpty()) {
                // Timestamps go down by 1 ms per index. Example: with base 1000, keys A, B, C get
                // 1000, 999 and 998, so a played_at DESC read returns A, B, C in the old order.
                val base = System.currentTimeMillis()
                val values = ContentValues(2)
                recentKeys.forEachIndexed { index, key ->
                    values.clear()
                    values.put("track_key", key)
                    // 尽量让顺序保持（第一条新、最后一条旧）
                    values.put("played_at", base - index)
                    // Replace on conflict means a clashing row overwrites the old one instead of
                    // aborting the whole transaction.
                    db.insertWithOnConflict(
                        "recent", null, values,
                        SQLiteDatabase.CONFLICT_REPLACE
                    )
                }
            }

            // 我喜欢
            val likedRaw = prefs.getString("liked_track_keys", "").orEmpty()
            // Same split and timestamp scheme as recent, stored in liked_at.
            val likedKeys = likedRaw
                .split("\u0001")
                .map { it.trim() }
                .filter { it.isNotEmpty() }
            likedCount = likedKeys.size
            if (likedKeys.isNotEmpty()) {
                val base = System.currentTimeMillis()
                val values = ContentValues(2)
                likedKeys.forEachIndexed { index, key ->
                    values.clear()
                    values.put("track_key", key)
                    values.put("liked_at", base - index)
                    db.insertWithOnConflict(
                        "liked", null, values,
                        SQLiteDatabase.CONFLICT_REPLACE
                    )
                }
            }

            // 续播
            val key = prefs.getString("last_track_key", null)?.trim().orEmpty()
            // The resume row and its queue are written only when an old last-track key exists.
            if (key.isNotEmpty()) {
                val values = ContentValues(12)
                // Always id 1, the one row readResume and clearResume use.
                values.put("id", 1)
                values.put("track_key", key)
                values.put("position_ms", prefs.getLong("last_position_ms", 0L).coerceAtLeast(0L))
                values.put("title", prefs.getString("last_title", "").orEmpty())
                values.put("artist", prefs.getString("last_artist", "").orEmpty())
                values.put("album", prefs.getString("last_album", "").orEmpty())
                values.put("duration_ms", prefs.getLong("last_duration_ms", 0L).coerceAtLeast(0L))
                values.put("uri", prefs.getString("last_uri", "").orEmpty())
                // path may be null; readResume later turns null or blank into null.
                values.put("path", prefs.getString("last_path", null))
                values.put("ms_id", prefs.getLong("last_id", 0L))
                values.put("album_id", prefs.getLong("last_album_id", 0L))
                values.put("whole_queue", if (prefs.getBoolean("last_queue_whole", false)) 1 else 0)
                db.insertWithOnConflict(
                    "resume", null, values,
                    SQLiteDatabase.CONFLICT_REPLACE
                )

                // The queue is capped at 200 keys, the same limit loadResume reads back.
                val raw = prefs.getString("last_queue_keys", "").orEmpty()
                val queueKeys = raw.split("\u0001").map { it.trim() }
                    .filter { it.isNotEmpty() }
                    .take(200)
                // Any existing snapshot is cleared first. sort_ord counts up from 0 so the old
                // order comes back with sort_ord ASC.
                db.delete("resume_queue", null, null)
                val qv = ContentValues(2)
                queueKeys.forEachIndexed { index, queueKey ->
                    qv.clear()
                    qv.put("sort_ord", index)
                    qv.put("track_key", queueKey)
                    db.insertWithOnConflict(
                        "resume_queue", null, qv,
                        SQLiteDatabase.CONFLICT_REPLACE
                    )
                }
                resumeSaved = true
            }
            // Without this call, endTransaction rolls everything back.
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
        return BarStyleResolver(
            recentCount = recentCount,
            likedCount = likedCount,
            resumeSaved = resumeSaved
        )
    }

    /**
     * Returns the newest 80 recent keys, dropping null or blank keys.
     */
    fun readRecentKeys(db: SQLiteDatabase): MutableList<String> =
        db.query(
            "recent",
            arrayOf("track_key"),
            null, null, null, null,
            "played_at DESC",
            "80"
        ).use { cursor ->
            val out = ArrayList<String>(cursor.count)
            val keyIdx = cursor.getColumnIndexOrThrow("track_key")
            while (cursor.moveToNext()) {
                val key = cursor.getString(keyIdx)?.trim().orEmpty()
                if (key.isNotEmpty()) out.add(key)
            }
            out
        }

    fun removeLiked(context: Context, track: Track): Boolean =
        removeMatching(context, "liked", track, "喜欢移出失败")

    /**
     * 从 [table] 删除与 [track] 对应的记录，返回删除后表里是否已不再含有该曲目。
     */
    private fun removeMatching(context: Context, table: String, track: Track, logTag: String): Boolean {
        val appContext = context.applicationContext
        // Scans every row of table and deletes each key that TrackKeys.matches accepts. The caller
        // blocks until this is done.
        val removed = runWithFallback(logTag) {
            val db = AppDatabase.getDatabase(appContext)
            db.query(table, arrayOf("track_key"), null, null, null, null, null).use { cursor ->
                val idx = cursor.getColumnIndexOrThrow("track_key")
                while (cursor.moveToNext()) {
                    val key = cursor.getString(idx) ?: continue
                    if (TrackKeys.matches(track, key)) {
                        db.delete(table, "track_key=?", arrayOf(key))
                    }
                }
            }
        }
        // false means the delete step threw, or its result could not be waited for.
        if (!removed) return false
        // Rereads the whole table. If this read fails, it counts as empty, so the method then
        // reports true.
        val remaining = runCatching {
            AppDatabase.getDatabase(appContext)
                .query(table, arrayOf("track_key"), null, null, null, null, null)
                .use { cursor ->
                    val out = ArrayList<String>(cursor.count)
                    val keyIdx = cursor.getColumnIndexOrThrow("track_key")
                    while (cursor.moveToNext()) {
                        val key = cursor.getString(keyIdx)?.trim().orEmpty()
                        if (key.isNotEmpty()) out.add(key)
                    }
                    out
                }
        }.getOrElse { emptyList() }
        // true only when no key left in the table matches track.
        return remaining.none { TrackKeys.matches(track, it) }
    }

    fun removeRecent(context: Context, track: Track): Boolean =
        removeMatching(context, "recent", track, "最近常听移出失败")

    /**
     * Blocks with no timeout and returns true only when block finished without throwing.
     */
    private fun runWithFallback(logTag: String, block: () -> Unit): Boolean {
        val future: Future<Boolean>
        try {
            future = ioExecutor.submit(Callable {
                runCatching { block() }.onFailure { Logger.w("$logTag: ${it.message}", it) }.isSuccess
            })
        } catch (t: Throwable) {
            // If submitting fails, block runs inline on the calling thread, even on the main
            // thread.
            Logger.w("$logTag: ${t.message}", t)
            val result = runCatching { block() }
            result.exceptionOrNull()?.let { Logger.w("$logTag: ${it.message}", it) }
            return result.isSuccess
        }
        return try {
            future.get()
        } catch (t: Throwable) {
            // If get throws, for example on interrupt, the result is false even though block may
            // still finish on the io thread.
            Logger.w("$logTag: ${t.message}", t)
            false
        }
    }

    /**
     * 后台预热：在 io 线程里完成迁移并把 recent / liked 拉到内存，之后主线程查询走缓存。
     */
    fun preload(context: Context) {
        // Nothing to load once both mirrors are filled.
        if (recentCache != null && likedCache != null) return
        // Only one preload is ever scheduled.
        if (!preloading.compareAndSet(false, true)) return
        val appContext = context.applicationContext
        execute("预热用户态镜像失败") {
            // ensureMigrated logs failures instead of throwing, so the reads below still run even
            // when migration failed.
            ensureMigrated(appContext)
            val db = AppDatabase.getDatabase(appContext)
            // Assigned from the io thread; the volatile fields make the lists visible to the main
            // thread.
            recentCache = readRecentKeys(db)
            likedCache = readLikedKeys(db)
        }
    }

    /**
     * 触发迁移：主线程只投递到 io 线程，其他线程同步迁移。
     */
    fun migrateIfNeeded(context: Context) {
        if (migrated.get()) return
        if (isMainThread()) {
            // Checked twice so that only the first main-thread call posts the migration.
            if (!migrated.get() && migrationScheduled.compareAndSet(false, true)) {
                val appContext = context.applicationContext
                execute("用户态迁移失败") {
                    ensureMigrated(appContext)
                }
            }
            return
        }
        // Off the main thread the caller runs the migration, waiting on the lock if another thread
        // is migrating.
        ensureMigrated(context)
    }

    /**
     * 查询 [track] 是否已喜欢；未就绪时返回 null。
     */
    fun isLiked(context: Context, track: Track): Boolean? {
        // Entries in actionCache outrank both likedCache and the database.
        var latest: CacheEntry? = null
        for ((key, value) in actionCache) {
            if (TrackKeys.matches(track, key) && (latest == null || value.time > latest.time)) {
                latest = value
            }
        }
        if (latest != null) return latest.isLiked
        // A loaded mirror answers without touching disk.
        likedCache?.let { cached -> return cached.any { TrackKeys.matches(track, it) } }
        // 镜像未就绪时：主线程只触发预热，不同步回退，避免冷启动 ANR；
        // 非主线程走兜底分支做一次真实读取。
        if (!migrated.get()) {
            // On the main thread, an unmigrated store only starts preload and reports not ready.
            if (isMainThread()) {
                preload(context)
                return null
            }
            // Off the main thread, migration runs synchronously first so the read below sees the
            // new tables.
            migrateIfNeeded(context)
        }
        // Even after migration, the main thread does not read while io work is queued.
        if (isMainThread() && isBusy()) {
            // 预热队列或迁移还没清空，主线程别硬读磁盘，触发预热即返回
            preload(context)
            return null
        }
        // Reads on the current thread and refreshes likedCache. Returns null if the read fails.
        return runCatching {
            val keys = readLikedKeys(AppDatabase.getDatabase(context))
            likedCache = keys
            keys.any { TrackKeys.matches(track, it) }
        }.onFailure {
            Logger.w("读取喜欢失败: ${it.message}", it)
        }.getOrNull()
    }

    /**
     * 读取续播状态；未就绪或没有记录时返回 null。
     */
    fun loadResume(context: Context): ResumeState? {
        // Same readiness rules as isLiked, but without any cache to fall back on.
        if (!migrated.get()) {
            if (isMainThread()) {
                preload(context)
                return null
            }
            migrateIfNeeded(context)
        }
        // On the main thread a busy io queue means not ready yet, so this returns null.
        if (isMainThread() && isBusy()) return null
        return runCatching {
            val db = AppDatabase.getDatabase(context)
            // runCatching is inline, so this return exits loadResume itself with null when there
            // is no record.
            val record = readResume(db) ?: return null
            val queue = ArrayList<String>(32)
            // When the whole queue is used, no snapshot is read and the queue stays empty.
            if (!record.wholeQueue) {
                db.query(
                    "resume_queue", arrayOf("track_key"), null, null, null, null,
                    "sort_ord ASC", "200"
                ).use { cursor ->
                    val idx = cursor.getColumnIndexOrThrow("track_key")
                    while (cursor.moveToNext()) {
                        val key = cursor.getString(idx)?.trim().orEmpty()
                        if (key.isNotEmpty()) queue.add(key)
                    }
                }
            }
            ResumeState(
                record.trackKey,
                record.positionMs,
                record.title,
                record.artist,
                record.album,
                record.durationMs,
                record.uri,
                record.path,
                record.msId,
                record.albumId,
                queue,
                record.wholeQueue,
            )
        }.onFailure {
            Logger.w("读取续播失败: ${it.message}", it)
        }.getOrNull()
    }

    /**
     * 首次调用时把旧版 SharedPreferences 数据搬到数据库，幂等（通过 meta 表标记记录）。
     */
    fun ensureMigrated(context: Context) {
        // Fast path once migration has succeeded in this process.
        if (migrated.get()) return
        // 加锁防并发迁移。
        synchronized(this) {
            // Checked again inside the lock so only one thread migrates.
            if (migrated.get()) return
            runCatching {
                val appContext = context.applicationContext
                val db = AppDatabase.getDatabase(appContext)
                // The flag counts only when its value is exactly "1".
                val alreadyDone = db.query(
                    "meta",
                    arrayOf("value"),
                    "key=?",
                    arrayOf("user_prefs_migrated_v1"),
                    null, null, null
                ).use { it.moveToFirst() && it.getString(0) == "1" }
                if (!alreadyDone) {
                    // The data and the flag are written before the old prefs are cleared. If the
                    // flag write fails, migrated stays false and the next attempt rereads prefs
                    // that are still present.
                    val mirrored = migrateLegacy(appContext, db)
                    val values = ContentValues(2)
                    values.put("key", "user_prefs_migrated_v1")
                    values.put("value", "1")
                    db.insertWithOnConflict(
                        "meta", null, values,
                        SQLiteDatabase.CONFLICT_REPLACE
                    )
                    // 迁移成功后把旧 prefs 字段清掉
                    clearLegacyPrefs(appContext)
                    Logger.w(
                        "用户态已迁移 最近=${mirrored.recentCount} 喜欢=${mirrored.likedCount} 续播=${mirrored.resumeSaved}",
                    )
                }
                // Also set when the flag was already present, so later calls skip the database
                // query.
                migrated.set(true)
            }.onFailure {
                // On failure migrated stays false, and a later call tries again.
                Logger.w(
                    "用户态迁移失败: ${it.message}",
                    it
                )
            }
            return
        }
    }

    // ── names the callers use ──────────────────────────────────────────

    /** Pending like/unlike actions, newest version wins over the cached list. */
    val likeOverrides: ConcurrentHashMap<String, CacheEntry> get() = actionCache
    /**
     * The same counter as sequence.
     */
    val likeVersion: AtomicLong get() = sequence
    /**
     * The same map as actionCache and likeOverrides.
     */
    val entries: ConcurrentHashMap<String, CacheEntry> get() = actionCache
    val migrating = AtomicBoolean(false)
    /**
     * The same io executor used by execute and runWithFallback.
     */
    val executor: ThreadPoolExecutor get() = ioExecutor

    /**
     * Runs task on the io thread without waiting; its return value is discarded.
     */
    fun runIo(logTag: String, task: () -> Any?) = execute(logTag) { task() }

    /**
     * Identical to runIo.
     */
    fun runAsync(logTag: String, task: () -> Any?) = execute(logTag) { task() }

    /** True until the user-state tables are migrated and the recent/liked mirrors are loaded. */
    fun isLoading(): Boolean = !migrated.get() || recentCache == null || likedCache == null

    /**
     * True while the migrating flag is set, or while a posted migration has not yet set migrated.
     */
    fun isMigrationRunning(): Boolean = migrating.get() || (migrationScheduled.get() && !migrated.get())

    /**
     * Same as preload.
     */
    fun startLoading(context: Context) = preload(context)

    /**
     * On the main thread both steps only post work. Off the main thread migration finishes before
     * preload is posted.
     */
    fun ensureLoaded(context: Context) {
        migrateIfNeeded(context)
        preload(context)
    }

    /** Runs the migration on this thread; called from io tasks before they open the tables. */
    fun ensureInitialized(context: Context) = ensureMigrated(context)

    /**
     * Same as ensureMigrated.
     */
    fun migrateLegacyTracks(context: Context) = ensureMigrated(context)

    /**
     * Takes a Context, unlike the readResume above that takes a database, and goes through
     * loadResume with its readiness checks.
     */
    fun readResume(context: Context): ResumeState? = loadResume(context)

    /**
     * Same as loadResume.
     */
    fun loadResumeSnapshot(context: Context): ResumeState? = loadResume(context)

    /**
     * Same as loadResume.
     */
    fun readSavedPosition(context: Context): ResumeState? = loadResume(context)

    /**
     * Same as readRecentKeys.
     */
    fun loadRecent(db: SQLiteDatabase): List<String> = readRecentKeys(db)

    /**
     * Same as readLikedKeys.
     */
    fun loadLiked(db: SQLiteDatabase): List<String> = readLikedKeys(db)

    /**
     * Same as readLikedKeys.
     */
    fun loadLikedKeys(db: SQLiteDatabase): List<String> = readLikedKeys(db)

    /**
     * The like button's first step: likes a track that is not liked yet (true); a liked track is
     * left as it is (false) for the caller's toggle to unlike; null while the store is not loaded.
     */
    fun toggle(context: Context, track: Track): Boolean? =
        when (isLiked(context.applicationContext, track)) { null -> null; true -> false; false -> LocalMusicUtils.toggleLiked(context, track) }

    /** Drops [track] from the recent and liked lists. */
    fun removeTrack(context: Context, track: Track) {
        // Both removals block on the io thread, so this should not run on the main thread if the
        // queue may be long.
        removeRecent(context, track)
        removeLiked(context, track)
        // The mirrors are filtered after the deletes so cached reads match the tables. A mirror
        // that is still null stays null.
        recentCache = recentCache?.filterNot { TrackKeys.matches(track, it) }
        likedCache = likedCache?.filterNot { TrackKeys.matches(track, it) }
    }

    // The same store as CoreBootstrapTask names it.
    var recentTracks: List<String>?
        get() = recentCache
        set(value) { recentCache = value }

    /**
     * Same as readRecentKeys.
     */
    fun queryRecent(db: SQLiteDatabase): List<String> = readRecentKeys(db)

    /**
     * Same as trimTable.
     */
    fun trimToLimit(db: SQLiteDatabase, table: String, orderColumn: String, limit: Int) = trimTable(db, table, orderColumn, limit)
}

/**
 * Another name for LikedTracksStore.
 */
typealias UserStateStore = LikedTracksStore
/**
 * Another name for LikedTracksStore.
 */
typealias LocalMusicStore = LikedTracksStore
/**
 * The type loadResume returns.
 */
typealias ResumeState = ResumeSnapshot
/**
 * The type readResume builds from the resume row.
 */
typealias ResumeRecord = ResumeRow
/**
 * Every database call in the store goes through AppDatabase.getDatabase on this type.
 */
typealias AppDatabase = MusicLibraryStore
/**
 * Another name for MusicLibraryStore.
 */
typealias TrackDatabase = MusicLibraryStore
/**
 * Another name for MusicLibraryStore.
 */
typealias LocalMusicDatabase = MusicLibraryStore
