/*
 * Finds cover art for the current playback snapshot, either from an active media session's
 * metadata or from MediaStore album art, and shrinks any bitmap so neither side exceeds 512
 * pixels. findBestArt lists active sessions, keeps the one chosen last time while it is still
 * live, and otherwise ranks the candidates with scoreSession and remembers the winner's token.
 * fetchArtAsync puts background work on a single worker thread and uses pendingKey to drop
 * repeated requests. The shared fields are volatile so a write on one thread is visible to reads
 * on others.
 */
package app.boot

import android.content.ComponentName
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaMetadata
import android.media.session.MediaController
import android.media.session.MediaSession
import android.media.session.MediaSessionManager
import android.media.session.PlaybackState
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.util.Log
import app.launcher.ui.MultiModeTask
import app.music.AlbumArtLoader
import app.music.MusicAppRegistry
import com.fenvevia.qiangu.launcher.DeskMediaControllerService
import java.util.concurrent.Executors
import kotlin.math.max

object MediaCoverLoader {

    private const val TAG = "VehicleMediaCover"
    private const val MAX_DIMEN = 512

    /**
     * Token of the session findBestArt last picked; it is cleared when no candidate sessions
     * remain.
     */
    @Volatile
    var activeSessionToken: MediaSession.Token? = null
    /**
     * A single thread runs submitted tasks one at a time, in the order they were submitted.
     */
    val executor = Executors.newSingleThreadExecutor(BootThreadFactory(6))
    @Volatile var cachedBitmap: Bitmap? = null
    val mainHandler = Handler(Looper.getMainLooper())
    /**
     * An empty cachedKey never matches, so getCachedBitmap treats it as a cache miss.
     */
    @Volatile var cachedKey: String = ""
    @Volatile var lastTitle: String = ""
    @Volatile var lastArtist: String = ""
    /**
     * Key of the most recently submitted fetch, used to ignore a duplicate request for the same
     * key.
     */
    @Volatile var pendingKey: String = ""
    @Volatile var fallbackBitmap: Bitmap? = null

    /**
     * Returns the cached bitmap only when both keys are non-empty and equal ignoring case. For
     * example, fileName " Song " with artist "A" builds "Song|A", which matches a stored "song|a".
     */
    fun getCachedBitmap(snapshot: DeskMediaPlaybackSnapshot): Bitmap? {
        val cached = cachedBitmap ?: return null
        val currentKey = buildCacheKey(snapshot.fileName, snapshot.artistName)
        val stored = cachedKey
        if (stored.isEmpty() || currentKey.isEmpty()) return null
        return if (stored.equals(currentKey, ignoreCase = true)) cached else null
    }

    /** 按包名、播放状态及元数据与快照的匹配程度为 Session 打分。 */
    fun scoreSession(
        snapshot: DeskMediaPlaybackSnapshot,
        wantTitle: String,
        wantArtist: String,
        controller: MediaController,
    ): Int {
        val pkg = controller.packageName
        var sc = 0
        val pkgNorm = pkg.lowercase().trim().lowercase()
        if (pkgNorm.isNotEmpty() && (
            pkgNorm.contains("mediacenter") ||
                pkgNorm.contains("bluetooth") ||
                pkgNorm.contains("a2dp")
            )
        ) {
            // Any package whose name contains one of these substrings gets +150.
            sc += 150
        }
        // When mediaType equals 16, Bluetooth/A2DP packages get a further +100, so 250 in total
        // from the package name alone.
        if (snapshot.mediaType == 16) {
            val p = pkg.lowercase()
            if (p.contains("bluetooth") || p.contains("a2dp")) {
                sc += 100
            }
        }
        val playbackState = controller.playbackState
        val state = playbackState?.state ?: PlaybackState.STATE_NONE
        // Playing or buffering adds 50 and paused adds 20. Every other state adds nothing.
        if (state == PlaybackState.STATE_PLAYING || state == PlaybackState.STATE_BUFFERING) sc += 50
        if (state == PlaybackState.STATE_PAUSED) sc += 20
        val desc = controller.metadata
        // If the metadata title key is missing or blank, the description title is used instead.
        // The artist falls back to the subtitle in the same way.
        val mt =
            desc?.getString(MediaMetadata.METADATA_KEY_TITLE)?.trim().orEmpty().ifEmpty {
                desc?.description?.title?.toString()?.trim().orEmpty()
            }
        val ma =
            desc?.getString(MediaMetadata.METADATA_KEY_ARTIST)?.trim().orEmpty().ifEmpty {
                desc?.description?.subtitle?.toString()?.trim().orEmpty()
            }
        val ww = wantTitle
        val wa = wantArtist
        // An exact title match adds 200 and an artist match adds 80. For example, a playing
        // session that matches both and has a duration scores 50+200+80+25 = 355 before any art
        // bonuses.
        if (ww.isNotEmpty() && mt.isNotEmpty() && mt.equals(ww, ignoreCase = true)) sc += 200
        if (wa.isNotEmpty() && ma.isNotEmpty() && ma.equals(wa, ignoreCase = true)) sc += 80
        val duration = desc?.getLong(MediaMetadata.METADATA_KEY_DURATION) ?: 0L
        if (duration > 0L) sc += 25
        // Embedded album art, an icon bitmap and a non-blank art URI each add to the score
        // independently.
        val mal = desc?.getBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART)
        if (mal != null) sc += 40
        val mdesc = desc?.description?.iconBitmap
        if (mdesc != null) sc += 50
        val uri = desc?.getString(MediaMetadata.METADATA_KEY_ALBUM_ART_URI)
        if (uri != null && !uri.isBlank()) sc += 30
        return sc
    }

    fun fetchArtAsync(
        context: Context,
        snapshot: DeskMediaPlaybackSnapshot,
        key: String,
    ) {
        // Empty keys are ignored. pendingKey is set before submitting, so a second call with the
        // same key returns at once.
        if (key.isEmpty()) return
        if (pendingKey == key) return
        pendingKey = key
        val appCtx = context.applicationContext
        val album = snapshot.albumName
        val title = snapshot.fileName
        val artistSnap = snapshot.artistName
        try {
            executor.execute(
                MultiModeTask(appCtx, album, title, artistSnap, key, snapshot, 2),
            )
        } catch (_: Throwable) {
            // If the executor rejects the task, pendingKey is cleared only when it still holds
            // this key, so a newer request's key is left in place.
            if (pendingKey == key) pendingKey = ""
        }
    }

    fun loadAlbumArt(context: Context, album: String?): Bitmap? {
        if (album.isNullOrBlank()) return null
        // Any exception from the query or the decode makes the result null. A null cursor or an
        // empty result also gives null.
        return runCatching {
            val projection = arrayOf(MediaStore.Audio.Albums._ID)
            val cursor = context.contentResolver.query(
                MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
                projection,
                "album=?",
                arrayOf(album.trim()),
                null,
            )
            cursor?.use {
                if (it.moveToFirst()) {
                    val albumId = it.getLong(it.getColumnIndexOrThrow(MediaStore.Audio.Albums._ID))
                    // The album ID from the first matching row is turned into an albumart content
                    // URI. The stream from that URI is decoded and then scaled.
                    val artUri = Uri.parse("content://media/external/audio/albumart/$albumId")
                    context.contentResolver.openInputStream(artUri)?.use { stream ->
                        val bitmap = BitmapFactory.decodeStream(stream)
                        scaleBitmap(bitmap)
                    }
                } else null
            }
        }.getOrNull()
    }

    fun loadAlbumArtByTitle(context: Context, title: String?, artist: String?): Bitmap? {
        if (title.isNullOrBlank()) return null
        return runCatching {
            val selection: String
            val selectionArgs: Array<String>
            // A blank artist drops the artist clause, so the query then matches on title alone.
            val effectiveArtist = artist?.trim()?.takeIf { it.isNotEmpty() }
            if (effectiveArtist != null) {
                selection = "title=? AND artist=?"
                selectionArgs = arrayOf(title.trim(), effectiveArtist)
            } else {
                selection = "title=?"
                selectionArgs = arrayOf(title.trim())
            }
            val projection = arrayOf(MediaStore.Audio.Media.ALBUM_ID)
            val cursor = context.contentResolver.query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                projection,
                selection,
                selectionArgs,
                null,
            )
            cursor?.use {
                if (it.moveToFirst()) {
                    // Index 0 is correct because the projection has only the ALBUM_ID column. An
                    // ID of 0 or less skips the lookup.
                    val albumId = it.getLong(0)
                    if (albumId > 0) {
                        val artUri = Uri.parse("content://media/external/audio/albumart/$albumId")
                        context.contentResolver.openInputStream(artUri)?.use { stream ->
                            scaleBitmap(BitmapFactory.decodeStream(stream))
                        }
                    } else null
                } else null
            }
        }.getOrNull()
    }

    /** 找出最合适的一个活跃 Session 并取其封面（优先沿用上次选中的 Session） */
    fun findBestArt(context: Context, snapshot: DeskMediaPlaybackSnapshot): Bitmap? {
        val component = ComponentName(context, DeskMediaControllerService::class.java)
        val msm = context.getSystemService(Context.MEDIA_SESSION_SERVICE) as? MediaSessionManager
        val bestSession = msm?.let { mgr ->
            val sessions = try {
                // If the listener permission is denied, no session is chosen and the method
                // returns null.
                mgr.getActiveSessions(component)
            } catch (e: SecurityException) {
                Log.w(TAG, "getActiveSessions denied", e)
                return@let null
            }
            // Only sessions whose package is not reported by MusicAppRegistry.isMusicPackage are
            // considered.
            val candidates = sessions.filter { !MusicAppRegistry.isMusicPackage(it.packageName) }
            if (candidates.isEmpty()) {
                activeSessionToken = null
                return@let null
            }
            // The previous session stays selected while it is present and not in the none, stopped
            // or error state. A paused session is therefore kept even if another session would
            // score higher.
            val tokenMatch = activeSessionToken
            if (tokenMatch != null) {
                val matched = candidates.find { it.sessionToken == tokenMatch }
                if (matched != null) {
                    val state = matched.playbackState?.state ?: PlaybackState.STATE_NONE
                    if (state != PlaybackState.STATE_NONE &&
                        state != PlaybackState.STATE_STOPPED &&
                        state != PlaybackState.STATE_ERROR
                    ) return@let matched
                }
            }

            val wantTitle = snapshot.fileName?.trim().orEmpty()
            val wantArtist = snapshot.artistName?.trim().orEmpty()
            // maxByOrNull returns the first candidate with the highest score. The winner's token
            // is stored for the next call.
            candidates.maxByOrNull { controller ->
                scoreSession(snapshot, wantTitle, wantArtist, controller)
            }.also { chosen ->
                activeSessionToken = chosen?.sessionToken
                // The score is computed a second time only to write the debug log line.
                if (chosen != null && Log.isLoggable(TAG, Log.DEBUG)) {
                    Log.d(
                        TAG,
                        "bestSession pkg=${chosen.packageName} score=" +
                            scoreSession(snapshot, wantTitle, wantArtist, chosen),
                    )
                }
            }
        }

        if (bestSession != null) {
            // The description icon is tried first, and recycled bitmaps are skipped.
            // AlbumArtLoader is then asked to load art from the same metadata.
            val bitmap = runCatching { bestSession.metadata?.description?.iconBitmap }.getOrNull()
            if (bitmap != null && !bitmap.isRecycled) return scaleBitmap(bitmap)
            val art = AlbumArtLoader.loadAlbumArt(context, bestSession.metadata)
            if (art != null) return art
        }
        return null
    }

    fun buildCacheKey(filePath: String?, artist: String?): String {
        val t = filePath?.trim().orEmpty()
        val a = artist?.trim().orEmpty()
        // When the artist is missing the key is "title|". When both parts are empty the key is "".
        if (t.isEmpty() && a.isEmpty()) return ""
        return "$t|$a"
    }

    fun scaleBitmap(src: Bitmap?): Bitmap? {
        val bitmap = src ?: return null
        if (bitmap.isRecycled) return null
        val width = bitmap.width
        val height = bitmap.height
        // Bitmaps within 512x512 are returned as the same instance. Larger ones are copied at a
        // smaller size, and the source is left untouched.
        if (width <= MAX_DIMEN && height <= MAX_DIMEN) return bitmap
        val scale = MAX_DIMEN.toFloat() / max(width, height)
        // A 1024x768 bitmap scales by 0.5 to 512x384. A 2000x1 bitmap would give a height of 0, so
        // the result is clamped to 1.
        val scaledW = (width * scale).toInt().coerceAtLeast(1)
        val scaledH = (height * scale).toInt().coerceAtLeast(1)
        return Bitmap.createScaledBitmap(bitmap, scaledW, scaledH, true)
    }
}
