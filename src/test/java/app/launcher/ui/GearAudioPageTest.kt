/*
 * Exercises the hub's gear-audio page through real clicks. Opening the sound-broadcast entry shows
 * the gear tiles, and tapping a tile hides the page's main root and shows its file title. Each
 * test resets NavBarActionGate's throttle times first and opens the hub through HubIdle. It then
 * calls HubIdle.drain after each click, so background loads and posted main-thread steps have
 * settled before any view is read. The second test closes and reopens the hub to check that the
 * new views are bound again.
 */
package app.launcher.ui

import android.view.View
import android.widget.TextView
import app.cynetor.CyneTorPanel
import app.cynetor.DoorWarningController
import app.launcher.nav.NavBarActionGate
import app.launcher.task.GearState
import com.fenvevia.qiangu.launcher.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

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
        // Reads a TextView under root by id, so tile-scoped ids resolve inside the tile rather
        // than anywhere in the hub.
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
        // After the tile tap, the shared title view carries the gear's label instead of the page
        // title.
        assertEquals(main.getString(GearState.GEAR_R.labelRes), text(hub, R.id.gear_audio_title))
    }

    /** The hub's views are new on each visit: the gear tiles and the trunk switch are bound again. */
    @Test
    @Config(qualifiers = "w1280dp-h480dp-land")
    fun onASecondVisitTheGearTilesAndTheTrunkSwitchStillWork() {
        val (main, first) = HubIdle.open()
        first.findViewById<View>(R.id.hub_entry_sound_broadcast).performClick()
        HubIdle.drain()
        // Visiting the door-warning entry on the first hub means both pages have been built once
        // before reopen destroys them.
        first.findViewById<View>(R.id.hub_entry_door_warn).performClick()
        HubIdle.drain()

        val hub = HubIdle.reopen(main)
        hub.findViewById<View>(R.id.hub_entry_sound_broadcast).performClick()
        HubIdle.drain()
        val tile = hub.findViewById<View>(R.id.gear_tile_r)
        assertEquals(main.getString(GearState.GEAR_R.labelRes), tile.findViewById<TextView>(R.id.gear_tile_title).text.toString())
        tile.performClick()
        assertEquals(View.GONE, hub.findViewById<View>(R.id.gear_audio_main_root).visibility)

        hub.findViewById<View>(R.id.hub_entry_door_warn).performClick()
        HubIdle.drain()
        // findSwitch finds the trunk row's switch in the reopened hub. The tap must turn the trunk
        // warning off, which shows the listener sits on the new views and not on the destroyed
        // ones.
        CyneTorPanel.findSwitch(hub, R.id.cyneTorRowTrunk)!!.performClick()
        assertFalse(DoorWarningController.isTrunkWarningEnabled(main))
    }
}
