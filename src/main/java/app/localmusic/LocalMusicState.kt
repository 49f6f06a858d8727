package app.localmusic

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import androidx.core.content.ContextCompat
import app.dock.pip.ActionDispatcher
import app.log.Logger
import java.io.File
import java.util.Locale
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.Ref

/**
 * The local music library: scans MediaStore and the chosen folders, keeps the published snapshot,
 * and tells its listeners when it changes. Track keys are "path:<path>" or "ms:<id>".
 */
object LocalMusicState {
    /** A library request: callbacks that want the next published snapshot. */
    data class ScanRequest(val id: Long, val context: Context?, val callbacks: List<(LibrarySnapshot) -> Unit> = emptyList())

    /** What one metadata probe found; [retrieverFailed] means the retriever must be replaced. */
    data class ProbeResult(val retrieverFailed: Boolean, val metadata: LocalMusicTrack?)

    private val AUDIO_EXTENSIONS = setOf("mp3", "flac", "m4a", "aac", "wav", "ogg", "opus", "ape", "wma", "dsf", "dff", "alac", "amr", "mp4")
    private const val MAX_DEPTH = 12

    val lock = Any()
    val mainHandler = Handler(Looper.getMainLooper())
    val handler: Handler get() = mainHandler
    val listeners = CopyOnWriteArrayList<(LibrarySnapshot) -> Unit>()
    private val executor = Executors.newSingleThreadExecutor { r -> Thread(r, "local-music-scan").apply { isDaemon = true } }

    @Volatile var snapshot = LibrarySnapshot()
    val library: LibrarySnapshot get() = snapshot
    val cache: LibrarySnapshot get() = snapshot
    val current: LibrarySnapshot get() = snapshot
    val currentState: LibrarySnapshot get() = snapshot
    /** A snapshot committed but not yet handed to the listeners. */
    @Volatile var pending: LibrarySnapshot? = null

    val scanning = AtomicBoolean(false)
    val scanInProgress: AtomicBoolean get() = scanning
    val scanQueued = AtomicBoolean(false)
    val cancelled = AtomicBoolean(false)
    /** A metadata probe run is active. */
    val running = AtomicBoolean(false)
    @Volatile var generation = 0L
    @Volatile var dirty = false
    @Volatile var pendingRescan = false
    @Volatile var tracksByPath: Map<String, LocalMusicTrack> = emptyMap()
    @Volatile var currentRequest = ScanRequest(0L, null)
    @Volatile var pendingRequest: ScanRequest? = null
    private var scannedTracks: List<LocalMusicTrack>? = null
    private var probeTargets: ArrayList<String> = ArrayList()
    var appContext: Context? = null

    val flushRunnable = Runnable { notifyListeners(snapshot) }

    // ── keys and paths ─────────────────────────────────────────────────

    @JvmStatic
    fun normalize(path: String): String {
        var p = path.trim().replace('\\', '/')
        while (p.contains("//")) p = p.replace("//", "/")
        if (p.startsWith("/sdcard/") || p == "/sdcard") p = "/storage/emulated/0" + p.removePrefix("/sdcard")
        return p
    }

    @JvmStatic
    fun normalizePath(path: String): String {
        val p = normalize(path)
        return if (p.length > 1) p.trimEnd('/') else p
    }

    fun artPathFor(path: String): String? {
        val file = File(path)
        val dir = file.parentFile ?: return null
        val base = file.nameWithoutExtension
        for (name in listOf("$base.jpg", "$base.png", "$base.webp", "cover.jpg", "folder.jpg", "cover.png", "folder.png")) {
            val f = File(dir, name)
            if (f.isFile) return f.path
        }
        return null
    }

    /** The key spelled the way [track] would use it, when [key] names that track. */
    fun resolveKey(track: LocalMusicTrack, key: String): Any? = if (matchesKey(track, key)) track.key else null

    fun matchesKey(track: LocalMusicTrack, key: String): Boolean {
        if (key.isBlank()) return false
        if (track.key == key) return true
        return when {
            key.startsWith("path:") -> {
                val p = track.path ?: return false
                normalizePath(p).lowercase(Locale.ROOT) == normalizePath(key.removePrefix("path:")).lowercase(Locale.ROOT)
            }
            key.startsWith("ms:") -> track.mediaId > 0L && key == "ms:${track.mediaId}"
            key.startsWith("uri:") -> track.uri.toString() == key.removePrefix("uri:")
            else -> track.path?.let { normalizePath(it).lowercase(Locale.ROOT) == normalizePath(key).lowercase(Locale.ROOT) } == true
        }
    }

    fun matches(track: LocalMusicTrack, key: String?): Boolean = key != null && matchesKey(track, key)

    fun findTrack(key: String, tracks: List<LocalMusicTrack> = snapshot.tracks): LocalMusicTrack? {
        if (key.isBlank()) return null
        return tracks.firstOrNull { it.key == key } ?: tracks.firstOrNull { matchesKey(it, key) }
    }

    fun resolveTrack(key: String, tracks: List<LocalMusicTrack>): LocalMusicTrack? = findTrack(key, tracks)

    fun resolveTracks(tracks: List<LocalMusicTrack>, keys: List<String>): List<LocalMusicTrack> {
        if (keys.isEmpty() || tracks.isEmpty()) return emptyList()
        val byKey = HashMap<String, LocalMusicTrack>(tracks.size * 2)
        for (t in tracks) byKey[t.key] = t
        return keys.mapNotNull { byKey[it] ?: findTrack(it, tracks) }
    }

    fun tracksForKeys(tracks: List<LocalMusicTrack>, keys: List<String>): List<LocalMusicTrack> = resolveTracks(tracks, keys)

    fun trackForPath(path: String): LocalMusicTrack? = tracksByPath[normalizePath(path).lowercase(Locale.ROOT)]

    /** Tracks whose file lies directly in [folder]. */
    fun tracksInFolder(folder: String): List<LocalMusicTrack> {
        val dir = normalizePath(folder).lowercase(Locale.ROOT)
        return snapshot.tracks.filter { t ->
            val p = t.path ?: return@filter false
            normalizePath(p).substringBeforeLast('/', "").lowercase(Locale.ROOT) == dir
        }
    }

    fun isHidden(path: String, hidden: Set<String>): Boolean {
        val p = normalizePath(path).lowercase(Locale.ROOT)
        return hidden.any { h -> p == h || p.startsWith("$h/") }
    }

    fun isRoot(path: String, rootKeys: List<String>): Boolean {
        val p = normalizePath(path).lowercase(Locale.ROOT)
        return rootKeys.any { r -> normalizePath(r).lowercase(Locale.ROOT).let { p == it || p.startsWith("$it/") } }
    }

    fun isExcluded(path: String, hidden: Set<String>, rootKeys: List<String>): Boolean =
        isHidden(path, hidden) && !rootKeys.any { normalizePath(it).lowercase(Locale.ROOT) == normalizePath(path).lowercase(Locale.ROOT) }

    fun hasPermission(context: Context): Boolean {
        val perm = if (Build.VERSION.SDK_INT >= 33) Manifest.permission.READ_MEDIA_AUDIO else Manifest.permission.READ_EXTERNAL_STORAGE
        return ContextCompat.checkSelfPermission(context, perm) == PackageManager.PERMISSION_GRANTED
    }

    // ── loading and scanning ───────────────────────────────────────────

    /** Publishes the stored library at once, then scans when nothing was stored yet. */
    fun reload(context: Context) {
        val app = context.applicationContext
        appContext = app
        executor.execute {
            if (snapshot.tracks.isEmpty()) {
                val rows = MusicLibraryStore.loadLibrary(app).first
                if (rows.isNotEmpty() && snapshot.tracks.isEmpty()) {
                    val tracks = rows.mapNotNull { rowToTrack(it) }
                    publish(LibrarySnapshot(tracks, snapshot.version + 1))
                }
            }
            if (snapshot.tracks.isEmpty()) {
                mainHandler.post { rescan(app) }
            }
        }
    }

    fun onScanSourceChanged(context: Context) {
        rescan(context)
    }

    /** Starts a scan; a scan asked for while one runs is queued and runs right after it. */
    fun rescan(context: Context) {
        val app = context.applicationContext
        appContext = app
        synchronized(lock) {
            if (scanning.get()) {
                dirty = true
                pendingRescan = true
                scanQueued.set(true)
                return
            }
            scanning.set(true)
            scanQueued.set(false)
            cancelled.set(false)
            generation++
        }
        notifyListeners(snapshot)
        executor.execute {
            try {
                ActionDispatcher(app, 1).invoke(null)
            } catch (e: Throwable) {
                Logger.log(e)
            }
            // A run that ended without a commit (stale or failed) still ends the scan.
            val again = synchronized(lock) {
                scannedTracks = null
                scanning.set(false)
                pendingRescan.also { pendingRescan = false }
            }
            if (again) mainHandler.post { rescan(app) }
        }
    }

    fun isDirty(): Boolean = dirty

    /** Scans MediaStore and the folder roots; the result waits for [commit]. */
    fun scan(context: Context, full: Boolean): Boolean {
        val app = context.applicationContext
        val token = generation
        val prefs = app.getSharedPreferences("local_music_prefs", Context.MODE_PRIVATE)
        val stored = if (full) emptyMap() else MusicLibraryStore.loadTrackMap(app)
        val found = LinkedHashMap<String, LocalMusicTrack>()
        val targets = ArrayList<String>()
        if (prefs.getBoolean("scan_media_store", true) && hasPermission(app)) {
            runCatching { queryMediaStore(app, found) }.onFailure { Logger.log(it) }
        }
        val dismissed = LocalMusicUtils.getDismissedFolders(app)
        for (root in LocalMusicUtils.getFolderRoots(app)) {
            if (cancelled.get() || token != generation) return false
            walk(File(root), 0, dismissed, found, stored, targets)
        }
        if (token != generation) return false
        val tracks = found.values.toList()
        runCatching { MusicLibraryStore.syncTracks(app, tracks, System.currentTimeMillis()) }.onFailure { Logger.log(it) }
        synchronized(lock) {
            scannedTracks = tracks
            probeTargets = targets
        }
        return true
    }

    /** Publishes the last scan's result and starts the metadata probe for files not yet read. */
    fun commit() {
        val tracks: List<LocalMusicTrack>
        val targets: ArrayList<String>
        synchronized(lock) {
            tracks = scannedTracks ?: run {
                scanning.set(false)
                return
            }
            targets = probeTargets
            scannedTracks = null
            probeTargets = ArrayList()
            scanning.set(false)
            dirty = false
        }
        publish(LibrarySnapshot(tracks, snapshot.version + 1))
        val app = appContext ?: return
        if (targets.isNotEmpty()) executor.execute(MetadataTask(app, generation, targets))
        else dispatchRequest(app, currentRequest)
    }

    private fun queryMediaStore(context: Context, out: MutableMap<String, LocalMusicTrack>) {
        val projection = arrayOf(
            MediaStore.Audio.Media._ID, MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.TITLE,
            MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.DURATION,
            MediaStore.Audio.Media.ALBUM_ID, MediaStore.Audio.Media.MIME_TYPE,
        )
        context.contentResolver.query(
            MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection,
            MediaStore.Audio.Media.IS_MUSIC + " != ?", arrayOf("0"), null,
        )?.use { c ->
            while (c.moveToNext()) {
                val id = c.getLong(0)
                val path = c.getString(1)?.takeIf { it.isNotBlank() }?.let { normalizePath(it) }
                val track = LocalMusicTrack(
                    mediaId = id,
                    uri = Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id.toString()),
                    title = c.getString(2).orEmpty().ifBlank { path?.let { File(it).nameWithoutExtension }.orEmpty() },
                    artist = c.getString(3).orEmpty().takeUnless { it == "<unknown>" }.orEmpty(),
                    album = c.getString(4).orEmpty().takeUnless { it == "<unknown>" }.orEmpty(),
                    durationMs = c.getLong(5),
                    artPath = path?.let { artPathFor(it) },
                    albumId = c.getLong(6),
                    path = path,
                    mimeType = c.getString(7),
                )
                out[(path ?: track.key).lowercase(Locale.ROOT)] = track
            }
        }
    }

    private fun walk(
        dir: File, depth: Int, dismissed: Set<String>, out: MutableMap<String, LocalMusicTrack>,
        stored: Map<String, TrackRow>, targets: MutableList<String>,
    ) {
        if (depth > MAX_DEPTH || cancelled.get()) return
        if (dismissed.contains(normalizePath(dir.path).lowercase(Locale.ROOT))) return
        val children = dir.listFiles() ?: return
        for (f in children) {
            if (f.name.startsWith(".")) continue
            if (f.isDirectory) {
                walk(f, depth + 1, dismissed, out, stored, targets)
                continue
            }
            val ext = f.extension.lowercase(Locale.ROOT)
            if (ext !in AUDIO_EXTENSIONS) continue
            val path = normalizePath(f.path)
            val lower = path.lowercase(Locale.ROOT)
            if (out.containsKey(lower)) continue
            val row = stored[lower]
            if (row != null && row.mtime == f.lastModified() && row.size == f.length()) {
                rowToTrack(row)?.let { out[lower] = it }
                continue
            }
            out[lower] = LocalMusicTrack(
                uri = Uri.fromFile(f),
                title = f.nameWithoutExtension,
                artist = "",
                album = "",
                durationMs = 0L,
                artPath = artPathFor(path),
                path = path,
                mimeType = "audio/$ext",
            )
            targets.add(path)
        }
    }

    private fun rowToTrack(row: TrackRow): LocalMusicTrack? {
        val uri = row.uri?.takeIf { it.isNotBlank() }?.let { runCatching { Uri.parse(it) }.getOrNull() }
            ?: Uri.fromFile(File(row.path))
        return LocalMusicTrack(
            mediaId = row.msId,
            uri = uri,
            title = row.title.ifBlank { File(row.path).nameWithoutExtension },
            artist = row.artist,
            album = row.album,
            durationMs = row.durationMs,
            artPath = artPathFor(row.path),
            albumId = row.albumId,
            path = normalizePath(row.path),
            mimeType = row.mime,
        )
    }

    // ── metadata probe (run by MetadataTask kind 1) ────────────────────

    fun probe(retriever: MediaMetadataRetriever, path: String): ProbeResult {
        return try {
            retriever.setDataSource(path)
            val title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE).orEmpty().trim()
            val artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST).orEmpty().trim()
            val album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM).orEmpty().trim()
            val duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull() ?: 0L
            val mime = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE)
            ProbeResult(false, LocalMusicTrack(uri = Uri.fromFile(File(path)), title = title, artist = artist, album = album,
                durationMs = duration, path = path, mimeType = mime))
        } catch (e: RuntimeException) {
            ProbeResult(false, null)
        } catch (e: Throwable) {
            ProbeResult(true, null)
        }
    }

    fun mergeMetadata(original: LocalMusicTrack, enriched: LocalMusicTrack): LocalMusicTrack = original.copy(
        title = enriched.title.ifBlank { original.title },
        artist = enriched.artist.ifBlank { original.artist },
        album = enriched.album.ifBlank { original.album },
        durationMs = if (enriched.durationMs > 0L) enriched.durationMs else original.durationMs,
        mimeType = enriched.mimeType ?: original.mimeType,
    )

    /** Writes a batch of probed tracks into the library and the store; false when the run is stale. */
    fun macroCardDecoration(collected: HashMap<String, LocalMusicTrack>, context: Context, token: Long): Boolean {
        if (token != generation || cancelled.get()) return false
        if (collected.isEmpty()) return true
        val batch = ArrayList(collected.values)
        collected.clear()
        runCatching { MusicLibraryStore.insertTracks(context.applicationContext, batch) }.onFailure { Logger.log(it) }
        val updated = batch.associateBy { (it.path ?: "").lowercase(Locale.ROOT) }
        val tracks = snapshot.tracks.map { t -> updated[(t.path ?: "").lowercase(Locale.ROOT)] ?: t }
        publish(LibrarySnapshot(tracks, snapshot.version + 1))
        return true
    }

    /** Ends a probe run; true when [token] is still the current run. */
    fun finishRun(token: Long): Boolean {
        synchronized(lock) { running.set(false) }
        return token == generation
    }

    /** Hands the current snapshot to a request's callbacks (and the listeners) on the main thread. */
    fun dispatchRequest(context: Context, request: ScanRequest) {
        val callbacks = Ref.ObjectRef<List<(LibrarySnapshot) -> Unit>>()
        callbacks.element = request.callbacks
        val rescanFlag = Ref.BooleanRef()
        rescanFlag.element = scanQueued.get() && !scanning.get()
        mainHandler.post(CallbackNotifyRunnable(callbacks, rescanFlag, context.applicationContext, 0))
    }

    private fun publish(next: LibrarySnapshot) {
        val byPath = HashMap<String, LocalMusicTrack>(next.tracks.size * 2)
        for (t in next.tracks) t.path?.let { byPath[normalizePath(it).lowercase(Locale.ROOT)] = t }
        tracksByPath = byPath
        snapshot = next
        pending = next
        mainHandler.removeCallbacks(flushRunnable)
        mainHandler.post(flushRunnable)
    }

    private fun notifyListeners(value: LibrarySnapshot) {
        pending = null
        for (listener in listeners) {
            try {
                listener.invoke(value)
            } catch (_: Throwable) {
            }
        }
    }
}

typealias ConnectionHub = LocalMusicState
typealias LocalMusicIndex = LocalMusicState
typealias GlobalMusicState = LocalMusicState
typealias TrackKeys = LocalMusicState
typealias LocalMusicScanner = LocalMusicState
