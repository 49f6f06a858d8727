/*
 * Finds cover art for a local music track and, when asked, builds a blurred and tinted backdrop
 * from it, handing results back on the main thread through deliver or CoverArtCache.deliverOnMain.
 * load answers from the shared cache when it can. Otherwise it queues a DecodeTask on a one-thread
 * decode executor. resolveArtwork tries embedded pictures, a same-named image beside the audio
 * file, media store album art, a system thumbnail and the disk cover cache, in that order, and
 * reports whether a remote lookup should follow. Blurs run on their own one-thread executor, and
 * pendingKey, lastBitmap and pendingRequest keep it to one blur per key, with the newest waiting
 * request replayed by finishBlur. The generation counter and currentTrackKey let slow work see
 * that it has gone stale and stop.
 */
package app.localmusic

import android.content.ContentUris
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RadialGradient
import android.graphics.RectF
import android.graphics.Shader
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Size
import app.boot.LauncherHelper
import app.launcher.task.DispatchTask
import app.launcher.task.NamedThreadFactory
import app.log.Logger
import app.music.CoverArtCache
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.util.ArrayList
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import kotlin.math.max
import kotlin.math.roundToInt

object ArtworkLoader {

    /**
     * Bound to the main looper, so callbacks posted through it run on the UI thread whichever
     * worker produced the result.
     */
    @JvmField
    val mainHandler: Handler = Handler(Looper.getMainLooper())
    /**
     * Key of the most recent load call, or empty before the first one. resolveArtwork and
     * buildBackdrop compare against it between costly steps and give up once a different track is
     * current.
     */
    @JvmField
    val currentTrackKey = AtomicReference("")
    /**
     * Set true by the first load that asks for a bitmap, and nothing in this object sets it back.
     * buildBackdrop returns null while it is false, and finishBlur will not replay a request.
     */
    @JvmField
    val blurEnabled = AtomicBoolean(false)

    /**
     * A single worker with an unbounded queue, so decodes run one at a time in the order they were
     * submitted.
     */
    @JvmField
    val decodeExecutor = ThreadPoolExecutor(
        1,
        1,
        1L,
        TimeUnit.SECONDS,
        LinkedBlockingQueue(),
        NamedThreadFactory(2)
    ).apply {
        // Without this the lone core thread would stay alive forever. With it, the thread ends
        // after one idle second and is recreated on the next execute.
        allowCoreThreadTimeOut(true)
    }
    /**
     * Separate from decodeExecutor so a slow blur never holds up decoding the next track.
     */
    @JvmField
    val blurExecutor = ThreadPoolExecutor(
        1,
        1,
        1L,
        TimeUnit.SECONDS,
        LinkedBlockingQueue(),
        NamedThreadFactory(3)
    ).apply {
        allowCoreThreadTimeOut(true)
    }
    /**
     * Key whose blur currently holds the blur slot; empty means the slot is free. scheduleBlur
     * claims it by compare-and-set and finishBlur clears it.
     */
    @JvmField
    val pendingKey = AtomicReference("")
    /**
     * Keys whose backdrop is marked as failed. load and finishBlur will not start a blur for them.
     * scheduleBlur removes a key when it queues a fresh request, and clearAll empties the set.
     */
    @JvmField
    val failedKeys: ConcurrentHashMap.KeySetView<String, Boolean> = ConcurrentHashMap.newKeySet<String>()
    /**
     * Source bitmap of the blur in flight. scheduleBlur compares it by identity, so a repeat
     * request for the very same bitmap is dropped rather than queued.
     */
    @JvmField
    val lastBitmap = AtomicReference<Bitmap?>(null)
    /**
     * At most one waiting blur request. A newer request overwrites an older one, so only the
     * latest survives.
     */
    @JvmField
    val pendingRequest = AtomicReference<PendingRequest?>(null)
    /**
     * Track key to result. Every access in this object happens inside synchronized(cache).
     */
    @JvmField
    val cache = LruBitmapCache<String, CoverResult>(
        48,
        0.75f,
        true,
        0
    )
    /**
     * Epoch of the loader state. Work captures it when it starts, and results from an older epoch
     * are discarded by finishBlur and by load's fallback path.
     */
    @JvmField
    val generation = AtomicLong(0L)

    /**
     * Bumps generation first so in-flight tasks already see themselves as stale, then resets the
     * blur bookkeeping and empties the cache. currentTrackKey, blurEnabled and both executors are
     * left as they are.
     */
    @JvmStatic
    fun clearAll() {
        generation.incrementAndGet()
        pendingKey.set("")
        lastBitmap.set(null)
        pendingRequest.set(null)
        failedKeys.clear()
        synchronized(cache) {
            cache.clear()
        }
    }

    /**
     * A blank key, or an entry that carries no bitmap, both count as a miss and return null.
     */
    @JvmStatic
    fun getCachedEntry(trackKey: String): CoverResult? {
        if (trackKey.isBlank()) {
            return null
        }
        synchronized(cache) {
            val entry = cache[trackKey]
            if (entry?.bitmap == null) {
                return null
            }
            return entry
        }
    }

    @JvmStatic
    fun isFailed(trackKey: String): Boolean {
        if (trackKey.isBlank()) {
            return false
        }
        return failedKeys.contains(trackKey)
    }

    /**
     * True when the key holds the blur slot or is the queued request, meaning a blur for it is
     * already running or waiting.
     */
    @JvmStatic
    fun isPending(trackKey: String): Boolean {
        if (trackKey.isBlank()) {
            return false
        }
        if (pendingKey.get() == trackKey) {
            return true
        }
        val request = pendingRequest.get()
        return request?.key == trackKey
    }

    /**
     * A null track gets an empty result. A cached bitmap is delivered directly when no blur is
     * wanted or a backdrop already exists. If the backdrop is missing, the bitmap is delivered now
     * and a blur is scheduled, so the caller may see two callbacks. On a miss a DecodeTask does
     * the work.
     */
    @JvmStatic
    fun load(context: Context, track: LocalMusicTrack?, includeBitmap: Boolean, onResult: (CoverResult) -> Unit) {
        if (track == null) {
            deliver(onResult, CoverResult("", null, null, ""))
            return
        }
        val trackKey = track.key
        val requestGeneration = generation.get()
        val needsBlur = includeBitmap
        if (needsBlur) {
            blurEnabled.set(true)
        }
        // Set before the cache lookup, so work still running for the previous track notices it is
        // stale at its next check.
        currentTrackKey.set(trackKey)
        synchronized(cache) {
            var cachedEntry = cache[trackKey]
            // Entries without a bitmap are treated as absent, so they are decoded again.
            if (cachedEntry?.bitmap == null) {
                cachedEntry = null
            }
            if (cachedEntry != null) {
                if (!needsBlur || cachedEntry.backdrop != null) {
                    deliver(onResult, cachedEntry)
                    return
                }
                val bitmap = cachedEntry.bitmap
                if (bitmap != null) {
                    deliver(onResult, cachedEntry)
                    // Skips starting a blur for a key that is marked failed or already has one
                    // running or queued.
                    if (!isFailed(trackKey) && !isPending(trackKey)) {
                        scheduleBlur(requestGeneration, bitmap, onResult, trackKey, cachedEntry.formatLabel)
                    }
                    return
                }
            }
        }
        val stateKey = trackKey
        val appContext = context.applicationContext
        val decodeTask = DecodeTask(
            requestGeneration,
            stateKey,
            onResult,
            track,
            appContext,
            needsBlur
        )
        // If the decode task cannot be queued, local sources are skipped. A result carrying only
        // the guessed format label is delivered and a remote fetch is still queued, unless
        // clearAll ran in the meantime.
        try {
            decodeExecutor.execute(decodeTask)
        } catch (e: Throwable) {
            val fallbackFormat = resolveFormat(track)
            if (generation.get() != requestGeneration) {
                return
            }
            queueRemoteFetch(appContext, track, trackKey, needsBlur, fallbackFormat, requestGeneration, onResult)
            deliver(onResult, CoverResult(trackKey, null, null, fallbackFormat))
        }
    }

    /**
     * With an empty key the claim step is skipped and the blur is submitted straight away.
     * Otherwise a request for the key that already owns the slot is parked in pendingRequest for
     * finishBlur to replay. If submission fails, finishBlur is called at once so the slot is not
     * left claimed.
     */
    @JvmStatic
    fun scheduleBlur(
        generation: Long,
        source: Bitmap,
        onResult: (CoverResult) -> Unit,
        stateKey: String,
        formatLabel: String
    ) {
        if (stateKey.isNotEmpty()) {
            val stateKeyRef = pendingKey
            // Claim the blur slot for this key; if it is already taken, queue the request instead.
            claim@ while (true) {
                val previousKey = stateKeyRef.get()
                if (previousKey == stateKey) {
                    // Same key but a different bitmap (new art for the running track): keep it as
                    // the waiting request and clear any failure mark so the replay is allowed.
                    if (lastBitmap.get() !== source) {
                        pendingRequest.set(PendingRequest(generation, source, onResult, stateKey, formatLabel))
                        failedKeys.remove(stateKey)
                    }
                    return
                }
                // Retries the compare-and-set while the slot still holds the value just read. If
                // another thread changed it, the outer loop reads it again and rechecks the
                // same-key case.
                do {
                    if (stateKeyRef.compareAndSet(previousKey, stateKey)) {
                        break@claim
                    }
                } while (stateKeyRef.get() === previousKey)
            }
        }
        // Recorded before submission so a second request with this bitmap is recognised as a
        // duplicate while the blur runs.
        lastBitmap.set(source)
        try {
            blurExecutor.execute(BlurTask(generation, source, onResult, stateKey, formatLabel))
        } catch (e: Throwable) {
            finishBlur(source, stateKey)
        }
    }

    /**
     * Releases the slot and lastBitmap only if they still hold this key and bitmap; each loop ends
     * on success or once another value is present. It then takes the waiting request for the same
     * key by compare-and-set, so only one finisher can replay it. Example: a blur of bitmap1 for
     * key A is running and a load for A brings bitmap2; here bitmap2 is taken and blurred next.
     */
    @JvmStatic
    fun finishBlur(source: Bitmap, stateKey: String) {
        val stateKeyRef = pendingKey
        while (!stateKeyRef.compareAndSet(stateKey, "")) {
            if (stateKeyRef.get() !== stateKey) {
                break
            }
        }
        val bitmapRef = lastBitmap
        while (!bitmapRef.compareAndSet(source, null)) {
            if (bitmapRef.get() !== source) {
                break
            }
        }
        val request = pendingRequest.get()
        // A waiting request for another key is left alone; only a request for the key just
        // finished is replayed here.
        if (request == null || request.key != stateKey) {
            return
        }
        var target: PendingRequest? = null
        while (true) {
            val targetRef = pendingRequest
            val currentTarget = targetRef.get()
            if (currentTarget !== request) {
                break
            }
            if (targetRef.compareAndSet(request, null)) {
                target = request
                break
            }
            if (targetRef.get() !== request) {
                break
            }
        }
        if (target == null) {
            return
        }
        // clearAll ran after the request was made, so it is dropped.
        if (generation.get() != target.epoch) {
            return
        }
        // Replay the request that arrived while the previous blur was running.
        if (currentTrackKey.get() == target.key && blurEnabled.get() && !isFailed(target.key)) {
            scheduleBlur(target.epoch, target.bitmap, target.onResult, target.key, target.formatLabel)
        }
    }

    /**
     * Returns null while blur is off or another track is current; an empty key skips the track
     * check. The source is shrunk to a tiny image, blurred in place, scaled up to 480 px on its
     * long side, and drawn enlarged and colour-adjusted on a filled canvas with two gradient
     * overlays. Intermediate bitmaps are recycled, but src never is.
     */
    @JvmStatic
    fun buildBackdrop(src: Bitmap, trackKey: String): Bitmap? {
        if (!blurEnabled.get()) {
            return null
        }
        if (trackKey.isNotEmpty() && currentTrackKey.get() != trackKey) {
            return null
        }

        // A zero width or height is treated as 1 so the divisions below never divide by zero.
        val sw = if (src.width > 0) src.width else 1
        val sh = if (src.height > 0) src.height else 1
        val longest = max(sw, sh)
        // Target long side is 14% of the source, clamped to 28..72 px. 512x512 gives 71.68,
        // rounded to 72, so 72x72. 1000x500 gives 140, clamped to 72, so 72x36. 100x100 gives 14,
        // raised to 28, so the image is enlarged to 28x28.
        val downscale = (longest * 0.14f).roundToInt()
            .coerceIn(28, 72).toFloat() / longest.toFloat()
        val dstWidth = (sw * downscale).roundToInt().coerceAtLeast(1)
        val dstHeight = (sh * downscale).roundToInt().coerceAtLeast(1)

        // createScaledBitmap may return src itself when the size already matches, which is why
        // each recycle below checks against src.
        var current: Bitmap = Bitmap.createScaledBitmap(src, dstWidth, dstHeight, true)
        // The blur's return value is unused, so it has to work in place on a mutable ARGB_8888
        // bitmap. A converted copy replaces the scaled one, which is then recycled unless it is src.
        if (current.config != Bitmap.Config.ARGB_8888 || !current.isMutable) {
            val converted = current.copy(Bitmap.Config.ARGB_8888, true)
            if (converted !== current && current !== src) {
                current.recycle()
            }
            current = converted
        }

        // Checked again after the copy, so no blur is spent on a track that is no longer wanted.
        if (!blurEnabled.get() || (trackKey.isNotEmpty() && currentTrackKey.get() != trackKey)) {
            if (current !== src) current.recycle()
            return null
        }
        LauncherHelper.stackBlur(current, 25)
        // Checked after the blur, the costly step, before any drawing starts.
        if (!blurEnabled.get() || (trackKey.isNotEmpty() && currentTrackKey.get() != trackKey)) {
            if (current !== src) current.recycle()
            return null
        }

        // Scale the small blurred image up to the backdrop size.
        val reduce = 480f / max(current.width, current.height)
        val nextWidth = (current.width * reduce).roundToInt().coerceAtLeast(1)
        val nextHeight = (current.height * reduce).roundToInt().coerceAtLeast(1)
        val scaled = Bitmap.createScaledBitmap(current, nextWidth, nextHeight, true)
        if (current !== scaled) current.recycle()

        val out = Bitmap.createBitmap(scaled.width, scaled.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(out)
        // Fills the canvas first so the partly transparent draw below does not leave see-through
        // pixels.
        canvas.drawColor(-15725301)

        // Enlarges the image by 22% around the centre. For a 480-wide image the rectangle runs
        // from -52.8 to 532.8, so the blurred borders fall outside the canvas.
        val enlargeX = scaled.width * 1.22f
        val enlargeY = scaled.height * 1.22f
        val destination = RectF(
            (scaled.width - enlargeX) * 0.5f,
            (scaled.height - enlargeY) * 0.5f,
            (scaled.width + enlargeX) * 0.5f,
            (scaled.height + enlargeY) * 0.5f
        )
        val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG).apply {
            // Raises saturation to 1.22 first. postConcat then applies the matrix after it,
            // scaling red, green and blue by 0.94, 0.93 and 0.9 and adding 16, 12 and 8. Alpha
            // passes through unchanged.
            colorFilter = ColorMatrixColorFilter(
                ColorMatrix().apply {
                    setSaturation(1.22f)
                    postConcat(
                        ColorMatrix(
                            floatArrayOf(
                                0.94f, 0f, 0f, 0f, 16f,
                                0f, 0.93f, 0f, 0f, 12f,
                                0f, 0f, 0.9f, 0f, 8f,
                                0f, 0f, 0f, 1f, 0f
                            )
                        )
                    )
                }
            )
            alpha = 235
        }
        canvas.drawBitmap(scaled, null, destination, paint)
        if (scaled !== out) scaled.recycle()

        val outWidth = out.width.toFloat()
        val outHeight = out.height.toFloat()

        val radialPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        // Centred horizontally at 38% of the height, with a radius of 78% of the longer side. It
        // is clear at the centre and takes the given colours at stops 0.52 and 1. CLAMP holds the
        // last colour beyond the radius.
        radialPaint.shader = RadialGradient(
            outWidth * 0.5f,
            outHeight * 0.38f,
            max(outWidth, outHeight) * 0.78f,
            intArrayOf(0, 570425344, -1979711488),
            floatArrayOf(0f, 0.52f, 1f),
            Shader.TileMode.CLAMP
        )
        canvas.drawRect(0f, 0f, outWidth, outHeight, radialPaint)

        val linearPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        // Clear from 42% of the height and blending to the end colour at the bottom edge. Above
        // 42% CLAMP keeps it clear.
        linearPaint.shader = LinearGradient(
            0f,
            outHeight * 0.42f,
            0f,
            outHeight,
            intArrayOf(0, 1712327947),
            floatArrayOf(0f, 1f),
            Shader.TileMode.CLAMP
        )
        canvas.drawRect(0f, 0f, outWidth, outHeight, linearPaint)
        return out
    }

    /**
     * A cached bitmap is returned at once with no remote lookup. Otherwise sources are tried in
     * order, each only while this key is still current. Early exits return whatever art has been
     * found so far, with the remote flag false.
     */
    @JvmStatic
    fun resolveArtwork(context: Context, track: LocalMusicTrack): LoadedCover {
        val trackKey = track.key
        val existing = synchronized(cache) {
            cache[trackKey]
        }
        if (existing != null && existing.bitmap != null) {
            return LoadedCover(existing, false)
        }

        val key = track.key
        var formatLabel = resolveFormat(track)
        val path = track.path
        // The extension, or a guess from the mime type when it is blank, feeds only the miss log
        // below.
        val extension = if (path != null) {
            path.substringAfterLast('.', "").lowercase(Locale.ROOT)
        } else {
            ""
        }
        val normalizedExt = if (extension.isBlank()) {
            val mime = track.mimeType?.lowercase(Locale.ROOT) ?: ""
            when {
                mime.contains("flac") -> "flac"
                mime.contains("mpeg") || mime.contains("mp3") -> "mp3"
                mime.contains("mp4") || mime.contains("m4a") || mime.contains("aac") -> "m4a"
                mime.contains("wav") -> "wav"
                mime.contains("aiff") -> "aiff"
                mime.contains("ape") -> "ape"
                else -> ""
            }
        } else {
            extension
        }
        // Stops before opening the retriever if the user has already moved to another track.
        if (currentTrackKey.get() != key) {
            return LoadedCover(CoverResult(key, null, null, formatLabel), false)
        }

        // Released in finally, so the early return inside the try still frees it.
        val metadataRetriever = MediaMetadataRetriever()
        var embeddedArt: Bitmap? = null
        var hasEmbeddedCandidate = false
        try {
            setDataSource(context, track, metadataRetriever)
            if (currentTrackKey.get() != key) {
                return LoadedCover(CoverResult(key, null, null, formatLabel), false)
            }
            val metadataLabel = buildInfoText(metadataRetriever, track)
            // A label built from the retriever replaces the path- or mime-based guess only when it
            // is non-blank.
            if (!metadataLabel.isBlank()) {
                formatLabel = metadataLabel
            }
            val embedded = metadataRetriever.embeddedPicture
            embeddedArt = if (embedded != null && embedded.isNotEmpty()) {
                decodeScaled(embedded)
            } else {
                null
            }
            hasEmbeddedCandidate = embeddedArt != null
        } catch (e: Throwable) {
            Logger.log("\u5185\u5d4c\u5c01\u9762\u5931\u8d25 key=$key")
        } finally {
            try {
                metadataRetriever.release()
            } catch (ignored: Throwable) {
            }
        }

        if (currentTrackKey.get() != key) {
            return LoadedCover(CoverResult(key, embeddedArt, null, formatLabel), false)
        }
        // Sidecar search: for /a/song.mp3 it tries /a/song.jpg, .jpeg, .png and .webp in that
        // order. Empty files are skipped, and the first one that decodes wins.
        if (embeddedArt == null) {
            val sourcePath = path?.trim() ?: ""
            if (sourcePath.isNotEmpty() && File(sourcePath).isFile) {
                // Look for an image next to the audio file with the same base name.
                val audioFile = File(sourcePath)
                val parent = audioFile.parentFile
                if (parent != null) {
                    val baseName = audioFile.nameWithoutExtension
                    if (!baseName.isBlank()) {
                        for (imageExtension in listOf("jpg", "jpeg", "png", "webp")) {
                            val imageFile = File(parent, "$baseName.$imageExtension")
                            if (imageFile.isFile && imageFile.length() > 0L) {
                                embeddedArt = runCatching {
                                    val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                                    FileInputStream(imageFile).use { inputStream ->
                                        BitmapFactory.decodeStream(inputStream, null, options)
                                    }
                                    val outWidth = options.outWidth
                                    val outHeight = options.outHeight
                                    if (outWidth > 0 && outHeight > 0) {
                                        var sampleSize = 1
                                        // Doubles the sample size until both sides are at most
                                        // 1024. For 3000x2000: 1, then 2 (1500 still too wide),
                                        // then 4, giving 750x500. RGB_565 halves memory, and
                                        // downscale then caps the long side at 512.
                                        while (outWidth / sampleSize > 1024 || outHeight / sampleSize > 1024) {
                                            sampleSize *= 2
                                        }
                                        val decodeOptions = BitmapFactory.Options().apply {
                                            inSampleSize = sampleSize
                                            inPreferredConfig = Bitmap.Config.RGB_565
                                        }
                                        val sidecar = FileInputStream(imageFile).use { inputStream ->
                                            BitmapFactory.decodeStream(inputStream, null, decodeOptions)
                                        }
                                        if (sidecar != null) downscale(sidecar) else null
                                    } else {
                                        null
                                    }
                                }.getOrNull()
                                if (embeddedArt != null) {
                                    break
                                }
                            }
                        }
                    }
                }
                // A sidecar image counts like embedded art, so no remote lookup is requested for
                // it.
                if (embeddedArt != null) {
                    hasEmbeddedCandidate = true
                }
            }
        }

        val albumId = track.albumId
        // Media store album art for the album id, tried only for ids above zero. Any error, or a
        // null stream, leaves the art null.
        if (embeddedArt == null && currentTrackKey.get() == key) {
            embeddedArt = if (albumId > 0L) {
                val albumArt = ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart"), albumId)
                runCatching {
                    context.contentResolver.openInputStream(albumArt)?.use { inputStream ->
                        val buffer = ByteArray(32768)
                        val output = ByteArrayOutputStream(65536)
                        var totalBytes = 0
                        // Read at most 2 MiB of album art.
                        while (totalBytes < 2097152) {
                            // Each read is capped by what is left of the 2 MiB limit. At 2,080,000
                            // bytes read, only 17,152 more are requested, so the total never
                            // exceeds the limit.
                            val bytesRead = inputStream.read(buffer, 0, minOf(buffer.size, 2097152 - totalBytes))
                            if (bytesRead <= 0) {
                                break
                            }
                            output.write(buffer, 0, bytesRead)
                            totalBytes += bytesRead
                        }
                        val data = output.toByteArray()
                        if (data.isEmpty()) {
                            null
                        } else {
                            decodeScaled(data)
                        }
                    }
                }.getOrNull()
            } else {
                null
            }
        }
        val original = track.uri
        if (embeddedArt == null && currentTrackKey.get() == key) {
            // loadThumbnail exists only from API 29. Any failure becomes null, and the result is
            // passed through downscale.
            embeddedArt = if (Build.VERSION.SDK_INT >= 29) {
                runCatching {
                    context.contentResolver.loadThumbnail(original, Size(512, 512), null)
                }.getOrNull()?.let { downscale(it) }
            } else {
                null
            }
        }

        val hasCacheCandidate: Boolean
        // The disk cover cache comes last. A hit there is marked so it also suppresses the remote
        // lookup.
        if (embeddedArt == null && currentTrackKey.get() == key) {
            embeddedArt = CoverArtCache.loadFromDisk(context, track.title, track.artist)
            hasCacheCandidate = embeddedArt != null
        } else {
            hasCacheCandidate = false
        }

        // Logged only when every source came up empty. The path is logged only as whether it is
        // non-blank.
        if (embeddedArt == null) {
            Logger.log(
                "\u5c01\u9762\u672a\u53d6\u5230 ext=" + normalizedExt + " albumId=" + albumId + " path=" +
                    !(path == null || path.isBlank()) + " uri=" + original
            )
        }

        // A remote lookup is still wanted when nothing was found or only album art / thumbnails matched.
        val shouldLoadRemote = embeddedArt == null || (!hasEmbeddedCandidate && !hasCacheCandidate)
        // If the track changed after the retriever step, the later sources are skipped; with
        // nothing found, the flag is true.
        return LoadedCover(CoverResult(key, embeddedArt, null, formatLabel), shouldLoadRemote)
    }

    /**
     * Joins format, sample rate and bitrate with " · ", leaving out any that are missing, for
     * example "FLAC · 44.1 kHz · 1411 kbps". The sample rate is read only on API 31 and later.
     * Non-numeric or non-positive values are dropped.
     */
    @JvmStatic
    fun buildInfoText(retriever: MediaMetadataRetriever, track: LocalMusicTrack): String {
        var format = toFormatLabel(retriever.extractMetadata(12))
        if (format.isBlank()) {
            format = resolveFormat(track)
        }

        val sampleRateKhz = if (Build.VERSION.SDK_INT >= 31) {
            retriever.extractMetadata(38)?.toIntOrNull()?.takeIf { it > 0 }?.let {
                val khz = it / 1000.0
                // 44100 gives 44.1, shown as "44.1 kHz". 8000 gives 8.0, which is below 10, so it
                // is shown as "8.00 kHz".
                if (khz >= 10.0) String.format(Locale.US, "%.1f kHz", khz) else String.format(Locale.US, "%.2f kHz", khz)
            }
        } else {
            null
        }

        // Rounded to the nearest kbps and at least 1. 320500 gives 321. 300 gives 0, which is
        // raised to 1.
        val bitrateKbps = retriever.extractMetadata(20)?.toIntOrNull()?.takeIf { it > 0 }?.let {
            ((it + 500) / 1000).coerceAtLeast(1).toString() + " kbps"
        }

        return arrayOf(if (format.isBlank()) null else format, sampleRateKhz, bitrateKbps)
            .filterNotNull()
            .joinToString(" \u00b7 ")
    }

    /**
     * Prefers the mime-based label. Otherwise it uses the upper-cased path extension as is, so
     * song.Flac with no mime type gives "FLAC" and song.opus gives "OPUS". It returns an empty
     * string when neither is known.
     */
    @JvmStatic
    fun resolveFormat(track: LocalMusicTrack): String {
        val path = track.path
        val ext = if (path != null) path.substringAfterLast('.', "").uppercase(Locale.US) else ""
        val mimeFormat = toFormatLabel(track.mimeType)
        return when {
            !mimeFormat.isBlank() -> mimeFormat
            !ext.isBlank() -> ext
            else -> ""
        }
    }

    /**
     * Substring checks in a fixed order, and the first match wins. "audio/mpeg" gives MP3 and
     * "audio/mp4" gives M4A. Null or unmatched input gives an empty string.
     */
    @JvmStatic
    fun toFormatLabel(raw: String?): String {
        val normalized = raw?.lowercase(Locale.ROOT).orEmpty()
        return when {
            normalized.contains("mpeg") || normalized.contains("mp3") -> "MP3"
            normalized.contains("flac") -> "FLAC"
            normalized.contains("mp4") || normalized.contains("m4a") || normalized.contains("aac") -> "M4A"
            normalized.contains("ogg") || normalized.contains("opus") -> "OGG"
            normalized.contains("wav") -> "WAV"
            normalized.contains("ape") -> "APE"
            normalized.contains("dsd") || normalized.contains("dsf") || normalized.contains("dff") -> "DSD"
            normalized.contains("wma") -> "WMA"
            else -> ""
        }
    }

    /**
     * Tries the content uri first. If that fails and the track's trimmed path names an existing
     * file, it opens the path instead; otherwise the original error is rethrown. An error from the
     * path attempt also propagates.
     */
    @JvmStatic
    fun setDataSource(context: Context, track: LocalMusicTrack, retriever: MediaMetadataRetriever) {
        try {
            retriever.setDataSource(context, track.uri)
            return
        } catch (e: Throwable) {
            val openFailure = e
            val path = track.path
            val pathValue = if (path != null) path.trim() else ""
            if (pathValue.isEmpty() || !File(pathValue).isFile) {
                throw openFailure
            }
            retriever.setDataSource(pathValue)
        }
    }

    /**
     * A long side of 512 or less is returned unchanged. Otherwise the long side becomes 512 and
     * the other side is truncated: 1024x768 gives 512x384. The source is recycled, so callers must
     * use only the returned bitmap.
     */
    @JvmStatic
    fun downscale(source: Bitmap): Bitmap {
        val longSide = max(source.width, source.height)
        if (longSide <= 512) {
            return source
        }
        val ratio = 512f / longSide.toFloat()
        val dstWidth = (source.width * ratio).toInt().coerceAtLeast(1)
        val dstHeight = (source.height * ratio).toInt().coerceAtLeast(1)
        val scaled = Bitmap.createScaledBitmap(source, dstWidth, dstHeight, true)
        if (scaled !== source) {
            source.recycle()
        }
        return scaled
    }

    /**
     * The first pass reads only the bounds. Data that is not an image, or fails to decode, gives
     * null. The second pass samples down to 1024 or less in RGB_565, and downscale then caps the
     * long side at 512.
     */
    @JvmStatic
    fun decodeScaled(data: ByteArray): Bitmap? {
        val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(data, 0, data.size, options)
        val outWidth = options.outWidth
        val outHeight = options.outHeight
        if (outWidth <= 0 || outHeight <= 0) {
            return null
        }
        var sampleSize = 1
        while (outWidth / sampleSize > 1024 || outHeight / sampleSize > 1024) {
            sampleSize *= 2
        }
        val decodeOptions = BitmapFactory.Options().apply {
            inSampleSize = sampleSize
            inPreferredConfig = Bitmap.Config.RGB_565
        }
        val decoded = BitmapFactory.decodeByteArray(data, 0, data.size, decodeOptions) ?: return null
        return downscale(decoded)
    }

    @JvmStatic
    fun deliver(callback: (CoverResult) -> Unit, result: CoverResult) {
        // Always posts, even when already on the main thread, so the callback never runs inline
        // inside the caller.
        mainHandler.post { callback(result) }
    }

    /**
     * Delivers null straight away when CoverArtCache.hasTitle rejects the track, or when a recent
     * miss is recorded and nothing is cached on disk. Callbacks for the same cache key are
     * collected, and only the first one starts a DispatchTask.
     */
    @JvmStatic
    fun queueRemoteFetch(
        context: Context,
        track: LocalMusicTrack,
        stateKey: String,
        needsBlur: Boolean,
        formatLabel: String,
        epoch: Long,
        onResult: (CoverResult) -> Unit
    ) {
        val delivery = CoverLoadCallback(epoch, stateKey, formatLabel, needsBlur, onResult)
        val appContext = context.applicationContext
        val key = CoverArtCache.cacheKey(track.title, track.artist)
        if (!CoverArtCache.hasTitle(track.title, track.artist)) {
            CoverArtCache.deliverOnMain(null, delivery)
            return
        }
        if (CoverArtCache.isMissCached(key) && !CoverArtCache.isCached(appContext, track.title, track.artist)) {
            CoverArtCache.deliverOnMain(null, delivery)
            return
        }
        // Only the first caller for a key starts the fetch; later ones wait for its result.
        val shouldStartTask = synchronized(CoverArtCache.pendingCallbacks) {
            val list = CoverArtCache.pendingCallbacks.getOrPut(key) { ArrayList() }
            list.add(delivery)
            list.size == 1
        }
        if (!shouldStartTask) {
            return
        }
        val loadGeneration = CoverArtCache.generation
        try {
            CoverArtCache.executor.execute(
                DispatchTask(appContext, track.title, track.artist, track.album, loadGeneration, key)
            )
        } catch (starting: Throwable) {
            val callbacks = synchronized(CoverArtCache.pendingCallbacks) {
                CoverArtCache.pendingCallbacks.remove(key).orEmpty().toList()
            }
            // The task could not start. Every collected callback gets null, and a miss expiring 45
            // s from now is recorded for the key.
            CoverArtCache.missExpiry[key] = System.currentTimeMillis() + 45000L
            callbacks.forEach { failedCallback ->
                CoverArtCache.deliverOnMain(null, failedCallback)
            }
        }
    }

}
