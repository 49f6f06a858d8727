/*
 * Checks the path from another app's media session to the desktop music card. The launcher's
 * notification listener is enabled and a playing controller is listed to the shadow session
 * manager. The desktop started by DesktopIdle must then show "Road-Band", spin the card and hold a
 * playing ThirdParty track. idleUntil alternates main looper idles with short sleeps on the test
 * thread, because results posted from the hub's thread only appear after that thread has run.
 */
package app.music

import android.content.ComponentName
import android.media.MediaMetadata
import android.media.session.MediaController
import android.media.session.MediaSession
import android.media.session.MediaSessionManager
import android.media.session.PlaybackState
import android.os.Looper
import android.provider.Settings
import app.boot.MusicSource
import com.fenvevia.qiangu.launcher.DeskMediaControllerService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import app.launcher.ui.DesktopIdle
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MusicPlaybackHubTest {
    private val app = RuntimeEnvironment.getApplication()

    /** Runs the main looper while the hub's thread works, until [done] holds (at most 10 s). */
    private fun idleUntil(done: () -> Boolean) {
        // The 10 s cap ends the loop even if done never holds, so the next assertion reports the
        // failure and the test does not hang.
        val end = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            // The 20 ms sleep gives the other thread time to post before the next idle.
            Thread.sleep(20)
        }
        // One last idle runs anything posted after the final check.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun aPlayingMusicAppsSessionReachesTheDesktopAsTheNowPlayingTrack() {
        // The user allowed the launcher's notification listener, which lets it read media sessions.
        Settings.Secure.putString(app.contentResolver, "enabled_notification_listeners",
            ComponentName(app, DeskMediaControllerService::class.java).flattenToString())
        val controller = MediaController(app, MediaSession(app, "music").sessionToken)
        shadowOf(controller).setPackageName("com.netease.cloudmusic")
        shadowOf(controller).setMetadata(
            MediaMetadata.Builder().putString(MediaMetadata.METADATA_KEY_TITLE, "Road")
                .putString(MediaMetadata.METADATA_KEY_ARTIST, "Band").build(),
        )
        shadowOf(controller).setPlaybackState(PlaybackState.Builder().setState(PlaybackState.STATE_PLAYING, 5_000, 1f).build())
        shadowOf(app.getSystemService(MediaSessionManager::class.java)).addController(controller)

        // The desktop's music card listens while it shows.
        val activity = DesktopIdle.start()
        // Title and artist are joined with a hyphen, so Road and Band show as "Road-Band".
        idleUntil { activity.binding().tvKugouTitle.text.toString() == "Road-Band" }
        assertEquals("Road-Band", activity.binding().tvKugouTitle.text.toString())
        assertTrue(activity.musicCard.spinning)
        val shown = activity.musicCard.currentTrack!!
        assertEquals(listOf(MusicSource.ThirdParty, true, "Road-Band"), listOf(shown.source, shown.playing, shown.navBarTitleLine))
    }
}
