/*
 * Two desktop music card tests. The first plays a folder track through the built-in playback
 * service and expects its title and artist on the card, reported as ThirdParty. The second lists a
 * playing session from another app, waits for the card to show it playing, then pauses it and
 * expects playing and spinning to go false. state builds a PlaybackState at 5 000 ms and speed 1
 * for the given state constant. waitFor polls a condition and returns whether it came true, so
 * each assertTrue fails if the card never catches up.
 */
package app.music

import android.content.ComponentName
import android.media.MediaMetadata
import android.media.session.MediaController
import android.media.session.MediaSession
import android.media.session.MediaSessionManager
import android.media.session.PlaybackState
import android.provider.Settings
import app.boot.MusicSource
import app.launcher.ui.DesktopIdle
import app.localmusic.LocalMusicUtils
import app.localmusic.RepeatMode
import com.fenvevia.qiangu.launcher.DeskMediaControllerService
import com.fenvevia.qiangu.launcher.ac.CoreTestHost.waitFor
import com.fenvevia.qiangu.launcher.localmusic.LocalMusicPlaybackService
import com.fenvevia.qiangu.launcher.localmusic.MusicFolder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MusicPlayersOnHubTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun state(state: Int) = PlaybackState.Builder().setState(state, 5_000, 1f).build()

    @Test
    fun theBuiltInPlayersTrackShowsOnTheDesktopCard() {
        val activity = DesktopIdle.start()
        // The user plays a track of their own in the built-in player.
        val tracks = MusicFolder(app, "Dawn").tracks
        val service = Robolectric.buildService(LocalMusicPlaybackService::class.java).create()
        LocalMusicUtils.playQueue(app, tracks, 0, emptyList(), 0, RepeatMode.NONE)
        assertTrue(waitFor { activity.binding().tvKugouTitle.text.toString() == "Dawn-Artist" })
        // The built-in player counts as ThirdParty, the same source as other apps' sessions, not a
        // source of its own.
        assertEquals(MusicSource.ThirdParty, activity.musicCard.currentTrack!!.source)
        // Destroying the service ends its playback before the next test.
        service.destroy()
    }

    @Test
    fun theDesktopCardStopsPlayingWhenTheFollowedAppPauses() {
        Settings.Secure.putString(app.contentResolver, "enabled_notification_listeners",
            ComponentName(app, DeskMediaControllerService::class.java).flattenToString())
        val controller = MediaController(app, MediaSession(app, "music").sessionToken)
        shadowOf(controller).setPackageName("com.netease.cloudmusic")
        shadowOf(controller).setMetadata(MediaMetadata.Builder().putString(MediaMetadata.METADATA_KEY_TITLE, "Road").build())
        shadowOf(controller).setPlaybackState(state(PlaybackState.STATE_PLAYING))
        shadowOf(app.getSystemService(MediaSessionManager::class.java)).addController(controller)
        val activity = DesktopIdle.start()
        // The card must first show the track as playing, or the later change to false would prove
        // nothing.
        assertTrue(waitFor { activity.musicCard.currentTrack?.playing == true })

        // The app's player pauses; its session tells the launcher.
        shadowOf(controller).setPlaybackState(state(PlaybackState.STATE_PAUSED))
        // executeOnPlaybackStateChanged delivers the pause to the callbacks registered on the
        // controller, which the launcher reacts to.
        shadowOf(controller).executeOnPlaybackStateChanged(state(PlaybackState.STATE_PAUSED))
        assertTrue(waitFor { activity.musicCard.currentTrack?.playing == false })
        // spinning follows the playing flag, so it must be off once the pause has reached the
        // card.
        assertFalse(activity.musicCard.spinning)
    }
}
