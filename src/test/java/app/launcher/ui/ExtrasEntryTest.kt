/*
 * Checks that the hub's extras entry opens the extras page and that its lyric row opens the lyric
 * page. After each drained click it reads the full-screen title, and after the lyric click also
 * ExtrasPages.current.
 */
package app.launcher.ui

import android.view.View
import android.widget.TextView
import app.launcher.nav.NavBarActionGate
import com.fenvevia.qiangu.launcher.R
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ExtrasEntryTest {
    /** The nav bar's tap throttle is process-wide; each test starts as a fresh launcher process. */
    @Before
    fun freshThrottle() = NavBarActionGate.lastActionTimes.fill(0L)

    @Test
    fun theHubsExtrasRowLeadsToTheLyricPage() {
        val (main, hub) = HubIdle.open()
        hub.findViewById<View>(R.id.hub_entry_extras).performClick()
        HubIdle.drain()
        assertEquals(main.getString(R.string.pip_theme_extras), hub.findViewById<TextView>(R.id.settings_fullscreen_title).text.toString())
        hub.findViewById<View>(R.id.hub_extras_lyric).performClick()
        HubIdle.drain()
        // ExtrasPages.current is shared state, and the assertion reads which page the lyric click
        // made active.
        assertEquals(ExtrasPage.Lyric, ExtrasPages.current)
        assertEquals(main.getString(R.string.extras_lyric_title), hub.findViewById<TextView>(R.id.settings_fullscreen_title).text.toString())
    }
}
