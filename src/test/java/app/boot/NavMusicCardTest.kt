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

    @Test
    fun theCardsButtonsFollowAnotherAppsPlayer() {
        val controller = MediaController(app, MediaSession(app, "music").sessionToken)
        shadowOf(controller).setPackageName("com.netease.cloudmusic")
        shadowOf(controller).setMetadata(MediaMetadata.Builder().putString(MediaMetadata.METADATA_KEY_TITLE, "Road").build())
        shadowOf(controller).setPlaybackState(state(PlaybackState.STATE_PLAYING))
        shadowOf(app.getSystemService(MediaSessionManager::class.java)).addController(controller)
        showNavBar()
        val ready = waitFor { card.nextButton.isEnabled && card.prevButton.tag == R.drawable.button_widget_pause }
        assertTrue(card.mediaState.toString(), ready)
        assertEquals(1f, card.nextButton.alpha)

        shadowOf(controller).setPlaybackState(state(PlaybackState.STATE_PAUSED))
        shadowOf(controller).executeOnPlaybackStateChanged(state(PlaybackState.STATE_PAUSED))
        assertTrue(waitFor { card.prevButton.tag == R.drawable.button_widget_play })
        assertTrue(card.nextButton.isEnabled)
    }
}
