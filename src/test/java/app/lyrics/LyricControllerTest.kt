/*
 * Plays a folder with an .lrc file in the built-in playback service and lists that service's media
 * session to the shadow session manager. It then turns the lyric window on and checks that the
 * overlay highlights the line for the playing position. shownLine reads the overlay's current line
 * and gives null until lines are loaded. The test seeks to 21 s and expects the line stamped
 * 00:20. It then seeks to 41 s and expects the 00:40 line. Between steps the main looper is idled,
 * because the overlay only changes when its posted work runs.
 */
package app.lyrics

import android.media.MediaMetadata
import android.media.session.MediaController
import android.media.session.MediaSessionManager
import android.media.session.PlaybackState
import android.os.Looper
import app.localmusic.LocalMusicUtils
import app.localmusic.RepeatMode
import com.fenvevia.qiangu.launcher.localmusic.LocalMusicPlaybackService
import com.fenvevia.qiangu.launcher.localmusic.MusicFolder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class LyricControllerTest {
    private val app = RuntimeEnvironment.getApplication()

    /** The line the lyric window highlights now. */
    private fun shownLine(): String? {
        val overlay = LyricController.overlay
        // getOrNull gives null when no lines are set or the highlighted index is outside the list,
        // so callers can poll until it is non-null.
        return overlay.lines?.getOrNull(overlay.highlightedIndex)?.text
    }

    @Test
    fun thePlayingTracksSessionShowsItsLrcLineForThePositionInTheFloatingWindow() {
        // Grants the permission to draw over other apps, which the floating window needs to
        // attach.
        ShadowSettings.setCanDrawOverlays(true)
        val folder = MusicFolder(app, "song")
        File(folder.dir, "song.lrc").writeText("[00:01.00]First line\n[00:20.00]Second line\n[00:40.00]Third line\n")
        val service = Robolectric.buildService(LocalMusicPlaybackService::class.java).create().get()
        LocalMusicUtils.playQueue(app, folder.tracks, 0, emptyList(), 0, RepeatMode.NONE)
        MusicFolder.idleUntil { service.player?.isPlaying == true }
        // 21 000 ms lies between the 00:20 and 00:40 stamps, so "Second line" is the one expected.
        service.seekTo(21_000)

        // The system lists the built-in player's media session to the notification listener.
        val controller = MediaController(app, service.mediaSession!!.sessionToken)
        shadowOf(controller).setPackageName(app.packageName)
        shadowOf(controller).setMetadata(
            MediaMetadata.Builder().putString(MediaMetadata.METADATA_KEY_TITLE, "song")
                .putString(MediaMetadata.METADATA_KEY_ARTIST, "Artist")
                .putLong(MediaMetadata.METADATA_KEY_DURATION, 60_000).build(),
        )
        // The session reports the same 21 000 ms position as the seek, playing at speed 1.
        shadowOf(controller).setPlaybackState(PlaybackState.Builder().setState(PlaybackState.STATE_PLAYING, 21_000, 1f).build())
        shadowOf(app.getSystemService(MediaSessionManager::class.java)).addController(controller)

        // The lyric switch on the music card.
        assertTrue(LyricWindowController.setEnabled(app, true))
        MusicFolder.idleUntil { shownLine() != null }
        assertTrue(LyricController.overlay.contentView!!.isAttachedToWindow)
        assertEquals("Second line", shownLine())

        // The window follows the playing track on to the next line.
        service.seekTo(41_000)
        // Three seconds of looper time let the controller see the new position; 41 s is past the
        // 00:40 stamp.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertEquals("Third line", shownLine())
        // LyricController is reached statically, so its state outlives this test unless reset.
        LyricController.reset()
    }
}
