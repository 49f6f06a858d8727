package app.launcher.ui

import android.view.View
import android.widget.TextView
import app.launcher.nav.NavBarActionGate
import app.launcher.task.GearState
import com.fenvevia.qiangu.launcher.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GearAudioPageTest {
    /** The nav bar's tap throttle is process-wide; each test starts as a fresh launcher process. */
    @Before
    fun freshThrottle() = NavBarActionGate.lastActionTimes.fill(0L)

    @Test
    fun theGearAudioEntryShowsTheGearTilesAndATileOpensItsSoundList() {
        val (main, hub) = HubIdle.open()
        hub.findViewById<View>(R.id.hub_entry_sound_broadcast).performClick()
        HubIdle.drain()
        fun text(root: View, id: Int) = root.findViewById<TextView>(id).text.toString()
        assertEquals(main.getString(R.string.gear_audio_title), text(hub, R.id.gear_audio_title))
        val tile = hub.findViewById<View>(R.id.gear_tile_r)
        assertEquals(main.getString(GearState.GEAR_R.labelRes), text(tile, R.id.gear_tile_title))
        assertTrue(text(tile, R.id.gear_tile_subtitle).isNotEmpty())

        // The tile opens its gear's sound list under the gear's name.
        tile.performClick()
        HubIdle.drain()
        assertEquals(View.GONE, hub.findViewById<View>(R.id.gear_audio_main_root).visibility)
        assertEquals(View.VISIBLE, hub.findViewById<View>(R.id.gear_audio_file_title).visibility)
        assertEquals(main.getString(GearState.GEAR_R.labelRes), text(hub, R.id.gear_audio_title))
    }
}
