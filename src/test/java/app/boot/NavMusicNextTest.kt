/*
 * Checks that the nav bar card's next button skips a track in the built-in local player. The bar
 * is shown as in the other nav bar tests, and the playback service is created. A two-track queue
 * then starts from its first track. Once the card follows the built-in player, a click must move
 * the playback state to the second track.
 */
package app.boot

import android.content.ComponentName
import android.content.Context
import android.os.Looper
import android.provider.Settings
import app.localmusic.LocalMusicUtils
import app.localmusic.PlaybackController
import app.localmusic.RepeatMode
import com.fenvevia.qiangu.launcher.DeskMediaControllerService
import com.fenvevia.qiangu.launcher.LauncherNavBarAccessibilityService
import com.fenvevia.qiangu.launcher.ac.CoreTestHost.waitFor
import com.fenvevia.qiangu.launcher.localmusic.LocalMusicPlaybackService
import com.fenvevia.qiangu.launcher.localmusic.MusicFolder
import java.time.Duration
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
class NavMusicNextTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var card: NavCardController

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
        // The edge controller is the card whose buttons the test presses and whose state it polls.
        card = service.navBar!!.edgeController!!
    }

    @Test
    fun navNextSkipsOnTheBuiltInPlayer() {
        showNavBar()
        // The controller is kept, not just the service, so that destroy can be called at the end.
        val player = Robolectric.buildService(LocalMusicPlaybackService::class.java).create()
        val tracks = MusicFolder(app, "Dawn", "Dusk").tracks
        // The queue starts at index 0 with RepeatMode.NONE, so a skip is expected to land on
        // tracks[1].
        LocalMusicUtils.playQueue(app, tracks, 0, emptyList(), 0, RepeatMode.NONE)
        // The card labels the built-in player with the package name "__builtin_local_music__".
        // Waiting for that name shows the card now follows it.
        assertTrue(waitFor { card.mediaState?.thirdParty?.packageName == "__builtin_local_music__" })
        card.nextButton.performClick()
        // The playback state's key must match the second track's key.
        assertTrue(waitFor { PlaybackController.state.key == tracks[1].key })
        // destroy runs the service's teardown so playback does not carry into later tests.
        player.destroy()
    }
}
