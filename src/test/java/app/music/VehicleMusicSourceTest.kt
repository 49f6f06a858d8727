/*
 * Checks that the car's own player becomes the music card's source while another app's session is
 * only paused. Both sessions are listed to the shadow session manager and the desktop activity is
 * set up. Once DeskMediaController reads an ok snapshot, the car player is started, and the
 * activity is paused and resumed. The card must then hold a VehicleMedia track titled "Highway".
 * Each test is bracketed by CoreTestHost.startAdbd before it and CoreTestHost.tearDown after it,
 * and the vehicle calls here run between them.
 */
package app.music

import android.content.ComponentName
import android.hardware.bydauto.multimedia.BYDAutoMultimediaDevice
import android.media.MediaMetadata
import android.media.session.MediaController
import android.media.session.MediaSession
import android.media.session.MediaSessionManager
import android.media.session.PlaybackState
import android.provider.Settings
import app.boot.DeskMediaController
import app.boot.MusicSource
import app.launcher.ui.DesktopIdle
import com.fenvevia.qiangu.launcher.DeskMediaControllerService
import com.fenvevia.qiangu.launcher.MainActivity
import com.fenvevia.qiangu.launcher.ac.CoreTestHost
import com.fenvevia.qiangu.launcher.ac.CoreTestHost.waitFor
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class VehicleMusicSourceTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun startAdbd() = CoreTestHost.startAdbd(app)

    @After
    fun tearDown() = CoreTestHost.tearDown()

    @Test
    fun theCarsPlayerShowsWhileAnotherAppsSessionIsPaused() {
        Settings.Secure.putString(app.contentResolver, "enabled_notification_listeners",
            ComponentName(app, DeskMediaControllerService::class.java).flattenToString())
        // Another music app was played and is paused now.
        val controller = MediaController(app, MediaSession(app, "music").sessionToken)
        shadowOf(controller).setPackageName("com.netease.cloudmusic")
        shadowOf(controller).setMetadata(MediaMetadata.Builder().putString(MediaMetadata.METADATA_KEY_TITLE, "Road").build())
        // The other app's session is paused, unlike the car's playing session below.
        shadowOf(controller).setPlaybackState(PlaybackState.Builder().setState(PlaybackState.STATE_PAUSED, 5_000, 1f).build())
        shadowOf(app.getSystemService(MediaSessionManager::class.java)).addController(controller)
        // The car's own player publishes its track in its media session.
        val car = MediaController(app, MediaSession(app, "car").sessionToken)
        shadowOf(car).setPackageName("com.fenvevia.mediacenter")
        shadowOf(car).setMetadata(MediaMetadata.Builder().putString(MediaMetadata.METADATA_KEY_TITLE, "Highway").build())
        shadowOf(car).setPlaybackState(PlaybackState.Builder().setState(PlaybackState.STATE_PLAYING, 5_000, 1f).build())
        shadowOf(app.getSystemService(MediaSessionManager::class.java)).addController(car)
        // Uses prefs, buildActivity and drain rather than DesktopIdle.start, so the activity
        // controller is kept for the later pause and resume.
        DesktopIdle.prefs()
        val desktop = Robolectric.buildActivity(MainActivity::class.java).setup()
        DesktopIdle.drain()
        val activity = desktop.get()
        // The vehicle core is up and its multimedia module answers.
        assertTrue(waitFor { CoreTestHost.offMain { DeskMediaController(app).readSnapshot().ok } })

        // The user starts the car's own player on its screen and comes back to the desktop.
        CoreTestHost.offMain { BYDAutoMultimediaDevice.getInstance(app).play() }
        // Pausing and resuming the activity is the user leaving and returning, which must make the
        // card look at the sources again.
        desktop.pause().resume()
        val shown = waitFor { activity.musicCard.currentTrack?.source == MusicSource.VehicleMedia }
        // The current track's toString is the failure message, so a wrong source shows what the
        // card held instead.
        assertTrue(activity.musicCard.currentTrack.toString(), shown)
        // The file name comes from the car session's title, "Highway", not from the paused "Road"
        // session.
        assertEquals("Highway", activity.musicCard.currentTrack!!.desk.fileName)
    }
}
