package com.fenvevia.qiangu.launcher.localmusic

import android.content.Context
import android.net.Uri
import android.os.Looper
import app.localmusic.LocalMusicTrack
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import java.io.File

/** A folder of small audio files that the shadow media player opens as one-minute tracks. */
class MusicFolder(context: Context, vararg names: String) {
    val dir = File(context.filesDir, "music").apply { mkdirs() }
    val tracks: List<LocalMusicTrack> = names.map { name ->
        val f = File(dir, "$name.mp3").apply { writeBytes(ByteArray(16)) }
        LocalMusicTrack(uri = Uri.fromFile(f), title = name, artist = "Artist", album = "", durationMs = 60_000, path = f.path)
    }

    init {
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(60_000, 0) }
    }

    companion object {
        /** Runs the main looper, letting background threads work, until [done] holds (at most 5 s). */
        fun idleUntil(done: () -> Boolean) {
            val end = System.currentTimeMillis() + 5_000
            while (true) {
                shadowOf(Looper.getMainLooper()).idle()
                if (done() || System.currentTimeMillis() > end) return
                Thread.sleep(20)
            }
        }
    }
}
