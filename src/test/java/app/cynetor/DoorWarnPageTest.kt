/*
 * Opens the hub and taps its door-warning entry. It checks that the global, sound and trunk
 * switches start on, and that turning the global switch off disables the door warning while the
 * trunk warning stays on.
 */
package app.cynetor

import android.view.View
import app.launcher.nav.NavBarActionGate
import app.launcher.ui.HubIdle
import com.fenvevia.qiangu.launcher.R
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DoorWarnPageTest {
    /** The nav bar's tap throttle is process-wide; each test starts as a fresh launcher process. */
    @Before
    fun freshThrottle() = NavBarActionGate.lastActionTimes.fill(0L)

    @Test
    fun theDoorWarningPageShowsTheWarningsOnAndTheFirstTapTurnsOneOff() {
        // HubIdle.open returns both the activity and the hub view. The activity later serves as
        // the Context for reading the warning settings.
        val (main, hub) = HubIdle.open()
        hub.findViewById<View>(R.id.hub_entry_door_warn).performClick()
        HubIdle.drain()
        // The !! fails the test if the page did not build the global row's switch.
        val door = CyneTorPanel.findSwitch(hub, R.id.cyneTorRowGlobal)!!
        assertTrue(door.isChecked)
        assertTrue(CyneTorPanel.findSwitch(hub, R.id.cyneTorRowSound)!!.isChecked)
        assertTrue(CyneTorPanel.findSwitch(hub, R.id.cyneTorRowTrunk)!!.isChecked)

        door.performClick()
        // Draining lets the switch change reach the stored setting before DoorWarningController
        // reads it.
        HubIdle.drain()
        assertFalse(DoorWarningController.isDoorWarningEnabled(main))
        assertTrue(DoorWarningController.isTrunkWarningEnabled(main))
    }
}
