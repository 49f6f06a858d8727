/*
 * Checks that choosing Chinese on the hub's language page restarts the desktop in that language.
 * The test reads the journey title in English, opens the language entry and taps the zh option. It
 * advances the main looper a second so the delayed apply runs, takes the MainActivity start that
 * was recorded, and builds a new desktop from that intent.
 */
package app.launcher.ui

import android.view.View
import android.widget.TextView
import app.launcher.nav.NavBarActionGate
import com.fenvevia.qiangu.launcher.MainActivity
import com.fenvevia.qiangu.launcher.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class LanguageEntryTest {
    /** The nav bar's tap throttle is process-wide; each test starts as a fresh launcher process. */
    @Before
    fun freshThrottle() = NavBarActionGate.lastActionTimes.fill(0L)

    private fun journeyTitle(desktop: MainActivity) = desktop.findViewById<TextView>(R.id.journey_stats_title).text.toString()

    @Test
    fun theHubsLanguageRowChoosesChineseAndTheRestartedDesktopShowsIt() {
        val (main, hub) = HubIdle.open()
        val english = journeyTitle(main)
        assertEquals(main.getString(R.string.journey_stats_title), english)
        hub.findViewById<View>(R.id.hub_entry_language).performClick()
        HubIdle.drain()
        assertEquals(main.getString(R.string.hub_language_title), hub.findViewById<TextView>(R.id.settings_fullscreen_title).text.toString())

        // 中文: the choice is applied after its hint and the desktop starts again.
        hub.findViewById<View>(R.id.hub_language_zh).performClick()
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        val restart = shadowOf(main.application).nextStartedActivity
        assertEquals(MainActivity::class.java.name, restart.component!!.className)
        // The new activity resolves its strings under the chosen language, so its title must match
        // its own resource and differ from the English title captured earlier.
        val desktop = Robolectric.buildActivity(MainActivity::class.java, restart).setup().get()
        DesktopIdle.drain()
        val chinese = journeyTitle(desktop)
        assertEquals(desktop.getString(R.string.journey_stats_title), chinese)
        assertNotEquals(english, chinese)
    }
}
