/*
 * Downscales oversized wall videos into a cache, one job at a time on a single background thread.
 * Jobs wait in pendingJobs. startNext claims the only slot under lock by setting currentKey, and
 * only release frees it and starts the next job. transcode drops a job when generation has changed
 * since it was queued or its identity key is in inProgressKeys, checking before each costly step.
 * Otherwise it reuses a fitting output, probes the source, trims the cache and starts a
 * Transformer on a looper.
 */
package app.launcher.ui

import android.content.Context
import android.graphics.Point
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Build
import android.os.Looper
import android.util.Log
import android.view.WindowManager
import android.os.Handler
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.effect.Presentation
import androidx.media3.transformer.EditedMediaItem
import androidx.media3.transformer.Effects
import androidx.media3.transformer.Transformer
import app.launcher.task.NamedThreadFactory
import java.io.File
import java.util.ArrayDeque
import java.util.Collections
import java.util.LinkedHashSet
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

object VideoWallOptimizer {

    /** A probed source: frame rate (0 when absent) and display size after rotation. */
    private data class ProbeInfo(val fps: Float, val width: Int, val height: Int)

    private val executor: ExecutorService =
        Executors.newSingleThreadExecutor(NamedThreadFactory(8))

    /**
     * Guards the polling of pendingJobs and the three current* fields; generation and
     * inProgressKeys are read without it.
     */
    val lock = Any()

    val pendingJobs = ArrayDeque<ImageLoadJob>()

    /**
     * Non-null means a job holds the slot, which makes startNext return at once.
     */
    var currentKey: String? = null

    var currentPath: String? = null

    var currentTransformer: Transformer? = null

    /**
     * Compared with each job's epochAtEnqueue. Once incremented, queued jobs and any transcode not
     * yet started are dropped at their next check.
     */
    val generation = AtomicInteger(0)

    /**
     * Insertion-ordered and synchronized; a job whose identityKey is present is abandoned at
     * transcode's checks.
     */
    val inProgressKeys: MutableSet<String> =
        Collections.synchronizedSet(LinkedHashSet())

    /**
     * Returns the full display size in pixels, or 0 to 0 without a window manager; with 0 sizes,
     * transcode never sees a source as oversize.
     */
    fun screenSize(context: Context): Pair<Int, Int> {
        val wm = context.getSystemService(Context.WINDOW_SERVICE) as? WindowManager
            ?: return 0 to 0
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val b = wm.currentWindowMetrics.bounds
            b.width() to b.height()
        } else {
            val p = Point()
            @Suppress("DEPRECATION")
            wm.defaultDisplay.getRealSize(p)
            p.x to p.y
        }
    }

    /**
     * Clears the slot only when key still owns it, so a late or repeated release leaves another
     * job's slot intact. The next job is tried either way.
     */
    fun release(key: String) {
        synchronized(lock) {
            if (currentKey == key) {
                currentKey = null
                currentPath = null
                currentTransformer = null
            }
        }
        startNext()
    }

    fun isInProgress(identityKey: String): Boolean {
        return !identityKey.isBlank() && inProgressKeys.contains(identityKey)
    }

    /**
     * A non-empty output is reusable up to twice the source size, and an empty or missing source
     * accepts any. Example: with a 10 MB source, a 15 MB output is reusable and a 25 MB one is
     * not.
     */
    fun isReusable(target: File, source: File): Boolean {
        if (!target.isFile || target.length() <= 0L) return false
        val sl = source.length()
        if (sl <= 0L) return true
        return target.length() <= sl * 2
    }

    /**
     * Merges wall_ and prev_ mp4 files from the cache folder with wall_wall_ and wall_prev_ mp4
     * files from cacheDir; an unreadable folder adds nothing.
     */
    fun listCachedVideos(context: Context): List<File> {
        val a = getCacheFolder(context).listFiles { f ->
            f.isFile && f.name.endsWith(".mp4", ignoreCase = true) &&
                (f.name.startsWith("wall_") || f.name.startsWith("prev_"))
        }?.toList() ?: emptyList()
        val b = context.cacheDir.listFiles { f ->
            f.isFile && f.name.endsWith(".mp4", ignoreCase = true) &&
                (f.name.startsWith("wall_wall_") || f.name.startsWith("wall_prev_"))
        }?.toList() ?: emptyList()
        return (a + b)
    }

    fun getCacheFolder(context: Context): File {
        val base = context.getExternalFilesDir(null) ?: context.filesDir
        return File(base, "video_wall_opt")
    }

    /**
     * Runs three passes, each relisting the folders: a count cap, a size cap, then an age cap.
     * protect shields files from the first two passes; the age pass spares only keepTranscodeTmp.
     */
    private fun trimCache(context: Context, keepTranscodeTmp: File?, keepVideo: File?) {
        val protect = LinkedHashSet<String>()
        keepTranscodeTmp?.absolutePath?.let(protect::add)
        keepVideo?.absolutePath?.let(protect::add)

        // Keep only the eight newest cached videos.
        listCachedVideos(context)
            .sortedByDescending { it.lastModified() }
            .drop(8)
            .forEach { f ->
                if (f.absolutePath !in protect) {
                    try {
                        f.delete()
                    } catch (_: Throwable) {
                    }
                }
            }

        // Delete from the oldest end until the cache fits the size budget.
        val maxBytes = 400L * 1024L * 1024L
        var total = listCachedVideos(context)
            .sortedByDescending { it.lastModified() }
            .toMutableList()
        var sum = total.sumOf { it.length() }
        var i = total.lastIndex
        // Walks from the oldest end. Example: 500 MB in total with an unprotected oldest file of
        // 150 MB leaves 350 MB and stops. Protected files are skipped without lowering sum, so the
        // loop can end above budget.
        while (sum > maxBytes && i >= 0) {
            val f = total[i]
            i--
            if (f.absolutePath in protect) continue
            val len = f.length()
            val removed = try {
                f.delete()
            } catch (_: Throwable) {
                false
            }
            if (removed || !f.exists()) {
                sum -= len
            }
        }

        // Files older than two hours go, except the current transcode target.
        val keepPath = keepTranscodeTmp?.absolutePath
        val staleMs = 2L * 60L * 60L * 1000L
        val now = System.currentTimeMillis()
        fun dropStale(folder: File?, prefix: String) {
            folder?.listFiles { f ->
                f.isFile && f.name.startsWith(prefix) && f.name.endsWith(".mp4", ignoreCase = true)
            }?.forEach { f ->
                if (f.absolutePath != keepPath &&
                    now - f.lastModified() > staleMs
                ) {
                    try {
                        f.delete()
                    } catch (_: Throwable) {
                    }
                }
            }
        }
        dropStale(getCacheFolder(context), "prev_")
        dropStale(context.cacheDir, "wall_prev_")
    }

    /**
     * Returns early while the slot is held or the queue is empty. The job is claimed under lock
     * but submitted outside it, and a rejected submit releases the slot and moves on.
     */
    fun startNext() {
        val job: ImageLoadJob
        synchronized(lock) {
            if (currentKey != null) return
            job = pendingJobs.pollFirst() ?: return
            currentKey = job.cacheKey
            currentPath = job.identityKey
        }
        try {
            executor.execute { transcode(job) }
        } catch (e: Throwable) {
            Log.w("DeskVideoOpt", "executor reject key=${job.cacheKey}", e)
            release(job.cacheKey)
        }
    }

    /**
     * Returns the display-oriented size: a rotation of 90 or 270 swaps width and height, so
     * 1920x1080 at 90 becomes 1080x1920. Missing width or height yields null, and missing fps
     * yields 0. The retriever is released on every path.
     */
    private fun probe(source: File): ProbeInfo? {
        val mmr = MediaMetadataRetriever()
        return try {
            mmr.setDataSource(source.absolutePath)
            val w = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)
                ?.toIntOrNull() ?: 0
            val h = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)
                ?.toIntOrNull() ?: 0
            val rot = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION)
                ?.toIntOrNull() ?: 0
            val fpsStr = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_CAPTURE_FRAMERATE)
            val fps = fpsStr?.toFloatOrNull() ?: 0f
            if (w <= 0 || h <= 0) return null
            val dw = if (rot == 90 || rot == 270) h else w
            val dh = if (rot == 90 || rot == 270) w else h
            ProbeInfo(fps, dw, dh)
        } catch (t: Throwable) {
            Log.w("DeskVideoOpt", "probe fail ${source.name}", t)
            null
        } finally {
            try {
                mmr.release()
            } catch (_: Throwable) {
            }
        }
    }

    /**
     * Every exit before the looper post calls release, so a dropped job never keeps the slot.
     */
    fun transcode(k: ImageLoadJob) {
        if (k.epochAtEnqueue != generation.get() || k.identityKey in inProgressKeys) {
            release(k.cacheKey); return
        }
        // Touching lastModified makes the reused file the newest in trimCache's ordering.
        if (isReusable(k.outFile, k.source)) {
            try {
                k.outFile.setLastModified(System.currentTimeMillis())
            } catch (_: Throwable) {
            }
            // The slot is freed before delivery. If the key was marked in the meantime, the output
            // is deleted instead of passed to onReady.
            release(k.cacheKey)
            if (k.identityKey !in inProgressKeys) {
                k.onReady(k.identityKey, k.outFile)
            } else {
                try {
                    k.outFile.delete()
                } catch (_: Throwable) {
                }
            }
            return
        }

        val info = probe(k.source)
        if (info == null || k.epochAtEnqueue != generation.get() || k.identityKey in inProgressKeys) {
            release(k.cacheKey); return
        }

        val (sw, sh) = screenSize(k.appContext)
        // A source is oversize when it is more than 8 percent above screen width, screen height or
        // targetHeight. Example: with a 1080x2400 screen and a target of 1080, a 1920x1080 source
        // qualifies since 1920 > 1166.4, while a 1080x1080 source does not.
        val oversize = sw > 0 && sh > 0 && (
            info.width > sw * 1.08f ||
                info.height > sh * 1.08f ||
                info.height > k.targetHeight * 1.08f
            )
        // Sources that already fit are left as they are, with no output and no onReady call.
        if (!oversize) {
            release(k.cacheKey); return
        }

        if (k.epochAtEnqueue != generation.get() || k.identityKey in inProgressKeys) {
            release(k.cacheKey); return
        }

        // Output goes to a .part sibling of outFile, and any leftover one is removed first.
        val tmp = File(k.outFile.parentFile, k.outFile.name + ".part")
        try {
            if (tmp.exists()) tmp.delete()
        } catch (_: Throwable) {
        }
        val displacedBefore = listCachedVideos(k.appContext).maxByOrNull { it.lastModified() }
        trimCache(k.appContext, tmp, displacedBefore)

        val mediaItem = MediaItem.fromUri(Uri.fromFile(k.source))
        // Audio is dropped; the only video effect scales to the target height.
        val effects = Effects(emptyList(), listOf(Presentation.createForHeight(k.targetHeight)))
        val editedItem = EditedMediaItem.Builder(mediaItem)
            .setRemoveAudio(true)
            .setEffects(effects)
            .build()
        val listener = TransformerListener(AtomicBoolean(false), k, tmp)
        val appCtx = k.appContext.applicationContext
        val looper = Looper.myLooper() ?: Looper.getMainLooper()
        val transformer = Transformer.Builder(appCtx)
            .setVideoMimeType(MimeTypes.VIDEO_H264)
            .setMaxDelayBetweenMuxerSamplesMs(10000L)
            .addListener(listener)
            .setLooper(looper)
            .build()

        // Last check under lock: only a job that still owns the slot records its transformer, so a
        // released job cannot install one.
        synchronized(lock) {
            if (currentKey != k.cacheKey ||
                k.epochAtEnqueue != generation.get() ||
                k.identityKey in inProgressKeys
            ) {
                release(k.cacheKey)
                return
            }
            currentTransformer = transformer
        }
        // After a successful start the slot stays held; it is freed only through
        // release(k.cacheKey).
        // The transformer is started on the looper it was built for.
        Handler(looper).post {
            try {
                transformer.start(editedItem, tmp.absolutePath)
            } catch (e: Throwable) {
                Log.w("DeskVideoOpt", "transformer.start failed", e)
                try {
                    tmp.delete()
                } catch (_: Throwable) {
                }
                release(k.cacheKey)
            }
        }
    }
}

typealias PlayerRegistry = VideoWallOptimizer
