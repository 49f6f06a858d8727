/*
 * The snapshot was frozen when the saver was built, so later changes to live playback state do not
 * affect what is written. The whole save is skipped when AppLabelFormatter.shouldPersist rejects
 * the snapshot. Keys that belong to the other source are removed, so the stored fields always
 * describe one source. The cover is handled after the preferences and independently of them.
 */
package app.music

import android.content.Context
import android.graphics.Bitmap
import android.util.Log
import app.boot.MusicSource
import java.io.File
import java.io.FileOutputStream

/**
 * Persists the last playback snapshot (source, labels, track info and a downscaled cover)
 * to the launcher prefs and the cache dir.
 *
 * Mode 0 only re-posts itself in mode 1 onto [MusicPlaybackHub.executor]; any other mode
 * does the actual write. Every field is overwritten, nothing is merged with what is on disk.
 */
internal class PlaybackStateSaver(
    private val context: Context,
    private val frozen: MusicPlaybackSnapshot,
    private val mode: Int,
) : Runnable {
    override fun run() {
        if (mode == 0) {
            MusicPlaybackHub.executor.execute(PlaybackStateSaver(context, frozen, 1))
            return
        }
        if (!AppLabelFormatter.shouldPersist(frozen)) return
        // The application context is used for both the preferences and the cache directory,
        // whatever context was passed in.
        val ctx = context.applicationContext
        ctx.getSharedPreferences("launcher_prefs", Context.MODE_PRIVATE).edit()
            .putString("music_last_source", frozen.source.name)
            .putString("music_last_nav_title", frozen.navBarTitleLine)
            .putBoolean("music_last_playing", frozen.playing)
            .putString("music_last_app_label", frozen.thirdPartyAppLabel)
            .also { e ->
                when (frozen.source) {
                    MusicSource.VehicleMedia -> {
                        val vm = frozen.vehicleMedia
                        // Vehicle media has no package, so a fixed marker string takes its place.
                        e.putString("music_last_package", "__vehicle_multimedia__")
                            .remove("music_last_title")
                            .remove("music_last_artist")
                            .putString("music_last_vehicle_file", vm.fileName)
                            .putString("music_last_vehicle_artist", vm.artistName)
                            .putString("music_last_vehicle_album", vm.albumName)
                    }
                    MusicSource.ThirdParty -> {
                        val tp = frozen.thirdParty
                        e.putString("music_last_package", tp.packageName)
                            .putString("music_last_title", tp.title)
                            .putString("music_last_artist", tp.artist)
                            .remove("music_last_vehicle_file")
                            .remove("music_last_vehicle_artist")
                            .remove("music_last_vehicle_album")
                        val pkg = tp.packageName
                        // Only a playing snapshot that has a package name pins that package.
                        if (pkg != null && frozen.playing) {
                            MusicPlaybackState.instance.pinPackage(ctx, pkg)
                        }
                    }
                }
            }
            .apply()
        // The file has a fixed name, so each save replaces the last cover. A null cover deletes
        // the file so no stale image remains.
        val file = File(ctx.cacheDir, "music_last_cover.webp")
        val bmp = frozen.cover
        if (bmp == null) {
            file.delete()
        } else {
            kotlin.runCatching {
                // Downscale so the longer side is at most 256 px.
                val maxDim = maxOf(bmp.width, bmp.height)
                val scaled = if (maxDim <= 256) bmp else {
                    // For example, 1000x500 gives a scale of 0.256 and a size of 256x128. For
                    // 2000x4 the height would truncate to 0, and coerceAtLeast(1) raises it to 1.
                    val scale = 256f / maxDim
                    val w = (bmp.width * scale).toInt().coerceAtLeast(1)
                    val h = (bmp.height * scale).toInt().coerceAtLeast(1)
                    Bitmap.createScaledBitmap(bmp, w, h, true)
                }
                @Suppress("DEPRECATION")
                FileOutputStream(file).use { out ->
                    scaled.compress(Bitmap.CompressFormat.WEBP, 85, out)
                }
                // Only a copy made here is recycled; the snapshot's own bitmap is left as it is.
                if (scaled !== bmp) scaled.recycle()
            }.onFailure { Log.w("MusicPlaybackCache", "saveCover", it) }
        }
    }
}
