/*
 * Produces a cover bitmap for a track's media metadata, trying bitmaps embedded in the metadata
 * first and then art URIs loaded over HTTP(S) or through the content resolver. Every bitmap found
 * passes through prepareBitmap, which rejects tiny images and shrinks large ones to at most 512
 * pixels on the longer edge. loadAlbumArt returns only embedded art on the main thread, so URI art
 * needs a background caller. loadFromUrl and fetchText turn any exception into null, while
 * openUrlStream lets IOException reach its caller.
 */
package app.music

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaMetadata
import android.os.Looper
import android.util.Log
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import kotlin.math.max

object AlbumArtLoader {

    /**
     * Lookup keys for art URIs, mixing platform metadata keys with extra string keys; loadAlbumArt
     * below walks its own list of only the three platform URI keys.
     */
    val albumArtKeys = listOf(
        MediaMetadata.METADATA_KEY_ALBUM_ART_URI,
        MediaMetadata.METADATA_KEY_ART_URI,
        MediaMetadata.METADATA_KEY_DISPLAY_ICON_URI,
        MediaMetadata.METADATA_KEY_ALBUM_ART_URI,
        MediaMetadata.METADATA_KEY_ART_URI,
        MediaMetadata.METADATA_KEY_DISPLAY_ICON_URI,
        "album_art_uri",
        "albumArtUri",
        "pic",
        "cover",
        "album_pic",
    )

    fun loadAlbumArt(context: Context, metadata: MediaMetadata?): Bitmap? {
        embeddedBitmap(metadata)?.let { return it }
        if (metadata == null) return null
        // On the main thread the method stops after the embedded bitmaps, so even file and content
        // URIs are not tried there.
        if (Looper.myLooper() == Looper.getMainLooper()) return null
        for (key in listOf(
            MediaMetadata.METADATA_KEY_ALBUM_ART_URI,
            MediaMetadata.METADATA_KEY_ART_URI,
            MediaMetadata.METADATA_KEY_DISPLAY_ICON_URI,
        )) {
            // Keys are tried in order and the first URI that yields a usable bitmap wins; absent
            // or blank values are skipped.
            val uri = metadata.getString(key)?.trim() ?: continue
            if (uri.isEmpty()) continue
            loadFromUrl(context, uri)?.let { return it }
        }
        return null
    }

    fun embeddedBitmap(metadata: MediaMetadata?): Bitmap? {
        if (metadata == null) return null
        prepareBitmap(metadata.getBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART))?.let { return it }
        prepareBitmap(metadata.getBitmap(MediaMetadata.METADATA_KEY_DISPLAY_ICON))?.let { return it }
        return null
    }

    fun fetchText(url: String): String? {
        return runCatching {
            val conn = (URL(url).openConnection() as HttpURLConnection).apply {
                connectTimeout = 8000
                readTimeout = 8000
                setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 10) DeskLauncher")
                instanceFollowRedirects = true
            }
            // A status outside 200..299 gives null without reading the body; a malformed URL, a
            // timeout after 8 seconds or any other exception also ends as null through getOrNull.
            if (conn.responseCode !in 200..299) return@runCatching null
            conn.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
        }.getOrNull()
    }

    fun loadFromUrl(context: Context, uri: String): Bitmap? {
        return runCatching {
            val parsed = android.net.Uri.parse(uri)
            when (parsed.scheme?.lowercase()) {
                "http", "https" -> {
                    if (Looper.myLooper() == Looper.getMainLooper()) {
                        Log.w("AlbumArtLoader", "skip http album art on main thread")
                        return@runCatching null
                    }
                    // use closes the stream after decoding; a failed decode or a bitmap under 32
                    // pixels on a side yields null.
                    openUrlStream(uri).use { prepareBitmap(BitmapFactory.decodeStream(it)) }
                }
                "file", "content", "android.resource" ->
                    context.contentResolver.openInputStream(parsed)?.use { prepareBitmap(BitmapFactory.decodeStream(it)) }
                else -> null
            }
        }.getOrNull().also { bmp ->
            if (bmp == null && Log.isLoggable("AlbumArtLoader", Log.DEBUG)) {
                // Logged only when debug logging is enabled for this tag, and covers every null
                // outcome, including unsupported schemes and main-thread skips.
                Log.d("AlbumArtLoader", "loadFromUrl failed uri=$uri")
            }
        }
    }

    /**
     * Unlike loadFromUrl, this checks neither the response status nor the calling thread, and
     * connection failures surface to the caller as IOException.
     */
    @Throws(IOException::class)
    fun openUrlStream(urlStr: String): InputStream {
        val conn = (URL(urlStr).openConnection() as HttpURLConnection).apply {
            connectTimeout = 8000
            readTimeout = 8000
            setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 10) DeskLauncher")
            instanceFollowRedirects = true
        }
        return conn.inputStream
    }

    fun parseMusicId(raw: String?): Long? {
        if (raw.isNullOrBlank()) return null
        val s = raw.trim()
        // A plain positive number is taken as is; otherwise the id is searched for. "MUSIC_42"
        // gives 42 from the second pattern and "track-1234567" gives 1234567 from the third. "0"
        // gives null because zero is rejected, and "id-123" gives null because fewer than five
        // bare digits do not match.
        s.toLongOrNull()?.takeIf { it > 0L }?.let { return it }
        Regex("MUSIC_(\\d+)").find(s)?.groupValues?.get(1)
            ?.toLongOrNull()?.takeIf { it > 0L }?.let { return it }
        Regex("(\\d{5,})").find(s)?.groupValues?.get(1)
            ?.toLongOrNull()?.takeIf { it > 0L }?.let { return it }
        return null
    }

    fun scaleBitmap(bitmap: Bitmap, maxEdge: Int): Bitmap {
        val width = bitmap.width
        val height = bitmap.height
        // Bitmaps already within the limit come back as the same object, so callers may get either
        // the input or a new bitmap.
        if (width <= maxEdge && height <= maxEdge) return bitmap
        // Scaling by the longer edge keeps the aspect ratio: 2000x1000 with maxEdge 512 gives
        // ratio 0.256 and 512x256, and coerceAtLeast keeps a very thin side from reaching 0.
        val ratio = maxEdge.toFloat() / max(width, height)
        val scaledWidth = (width * ratio).toInt().coerceAtLeast(1)
        val scaledHeight = (height * ratio).toInt().coerceAtLeast(1)
        return Bitmap.createScaledBitmap(bitmap, scaledWidth, scaledHeight, true)
    }

    fun prepareBitmap(bitmap: Bitmap?): Bitmap? {
        if (bitmap == null) return null
        // Images under 32 pixels on either side are treated as no art.
        if (bitmap.width < 32 || bitmap.height < 32) return null
        return scaleBitmap(bitmap, 512)
    }
}
