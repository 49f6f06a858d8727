/*
 * Checks that the nav bar's music card follows another app's media session. showNavBar lists the
 * launcher's notification listener so it may read sessions, connects the accessibility service and
 * keeps the bar's edge controller. player registers a controller with a title and playback state
 * in the shadow MediaSessionManager. The test plays one app while another app is paused, then
 * pauses the followed app on a new track and checks that the card stays with it.
 */
package app.boot

import android.content.ComponentName
import android.content.Context
import android.media.MediaMetadata
import android.media.session.MediaController
import android.media.session.MediaSession
import android.media.session.MediaSessionManager
import android.media.session.PlaybackState
import android.os.Looper
import android.provider.Settings
import app.music.ThirdPartySessionWatch
import com.fenvevia.qiangu.launcher.DeskMediaControllerService
import com.fenvevia.qiangu.launcher.LauncherNavBarAccessibilityService
import com.fenvevia.qiangu.launcher.R
import com.fenvevia.qiangu.launcher.ac.CoreTestHost.waitFor
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h480dp-land")
class NavMusicCardTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var card: NavCardController

    /**
     * Every state sits at position 5000 ms with speed 1 and offers play/pause and skip-to-next, so
     * only the state itself differs between players.
     */
    private fun state(state: Int) = PlaybackState.Builder().setState(state, 5_000, 1f)
        .setActions(PlaybackState.ACTION_PLAY_PAUSE or PlaybackState.ACTION_SKIP_TO_NEXT).build()

    private fun showNavBar() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1))
        app.getSharedPreferences("launcher_prefs", Context.MODE_PRIVATE).edit()
            .putBoolean("system_bar_prefs_v2", true).putBoolean("oem_navbar_enabled", false).commit()
        // The user let the launcher read media sessions.
        Settings.Secure.putString(app.contentResolver, "enabled_notification_listeners",
            ComponentName(app, DeskMediaControllerService::class.java).flattenToString())
        val service = Robolectric.buildService(LauncherNavBarAccessibilityService::class.java).create().get()
        ReflectionHelpers.callInstanceMethod<Unit>(service, "onServiceConnected")
        shadowOf(Looper.getMainLooper()).idle()
        card = service.navBar!!.edgeController!!
    }

    private fun player(pkg: String, title: String, state: Int): MediaController {
        // A fresh MediaSession supplies the token. The shadow then sets the package, metadata and
        // state that the controller reports.
        val controller = MediaController(app, MediaSession(app, pkg).sessionToken)
        shadowOf(controller).setPackageName(pkg)
        shadowOf(controller).setMetadata(MediaMetadata.Builder().putString(MediaMetadata.METADATA_KEY_TITLE, title).build())
        shadowOf(controller).setPlaybackState(state(state))
        // Adding the controller to the shadow manager makes it one of the active sessions the
        // launcher can find.
        shadowOf(app.getSystemService(MediaSessionManager::class.java)).addController(controller)
        return controller
    }

    @Test
    fun theCardsButtonsFollowAnotherAppsPlayer() {
        // Another app's paused session is listed first; it must not take over when the followed one pauses.
        player("com.kestrel.radio", "Old Static", PlaybackState.STATE_PAUSED)
        val controller = player("com.netease.cloudmusic", "Road", PlaybackState.STATE_PLAYING)
        // The bar is shown only after both players exist, so the card chooses between them at
        // start-up.
        showNavBar()
        // The prev button's tag holds the drawable it shows. Pause means the card treats the
        // followed player as playing.
        val ready = waitFor { card.nextButton.isEnabled && card.prevButton.tag == R.drawable.button_widget_pause }
        assertTrue(card.mediaState.toString(), ready)
        // An alpha of 1 means the next button is drawn at full strength.
        assertEquals(1f, card.nextButton.alpha)

        // The followed app pauses on its next track: the card keeps it, and its play button reaches it.
        val next = MediaMetadata.Builder().putString(MediaMetadata.METADATA_KEY_TITLE, "Swell").build()
        shadowOf(controller).setMetadata(next)
        // The shadow setters only change what the controller returns. The executeOn calls fire the
        // registered callbacks so the card hears about the change.
        shadowOf(controller).executeOnMetadataChanged(next)
        shadowOf(controller).setPlaybackState(state(PlaybackState.STATE_PAUSED))
        shadowOf(controller).executeOnPlaybackStateChanged(state(PlaybackState.STATE_PAUSED))
        assertTrue(card.mediaState.toString(), waitFor {
            // startsWith allows the title view to show more text after the track title.
            card.prevButton.tag == R.drawable.button_widget_play && card.titleView.text.startsWith("Swell")
        })
        assertTrue(card.nextButton.isEnabled)
        // The watch must still hold the followed app's controller, not the paused radio session
        // that was listed first.
        assertEquals("com.netease.cloudmusic", ThirdPartySessionWatch.controller?.packageName)
    }
}
