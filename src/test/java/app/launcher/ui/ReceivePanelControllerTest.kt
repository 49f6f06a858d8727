/*
 * Checks the receive page's on/off switch end to end through the hub: navigation from the sound
 * page, then two clicks on the switch. The start and stop are verified through Robolectric's
 * records of started and stopped services, through LauncherHelper.isReceiverRunning and through
 * the status and address texts. Those texts go from the off and idle strings to the on string and
 * back again.
 */
package app.launcher.ui

import android.view.View
import android.widget.TextView
import app.boot.LauncherHelper
import app.launcher.nav.NavBarActionGate
import app.widget.ToggleSwitch
import com.fenvevia.qiangu.launcher.FileReceiveUploadService
import com.fenvevia.qiangu.launcher.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ReceivePanelControllerTest {
    /** The nav bar's tap throttle is process-wide; each test starts as a fresh launcher process. */
    @Before
    fun freshThrottle() = NavBarActionGate.lastActionTimes.fill(0L)

    @Test
    fun theSoundPagesReceiveButtonOpensTheReceivePageWhoseSwitchStartsAndStopsTheReceiver() {
        val (main, hub) = HubIdle.open()
        hub.findViewById<View>(R.id.hub_entry_click_sound).performClick()
        HubIdle.drain()
        hub.findViewById<View>(R.id.door_sound_open_receive).performClick()
        HubIdle.drain()

        // Local helper that reads a TextView's current text by id as a plain String for the
        // equality checks.
        fun text(id: Int) = hub.findViewById<TextView>(id).text.toString()
        assertTrue(hub.findViewById<View>(R.id.receive_view).isShown)
        assertEquals(main.getString(R.string.file_receive_status_off), text(R.id.file_receive_status))
        assertEquals(main.getString(R.string.file_receive_idle), text(R.id.share_receive_url_text))

        // The switch starts the receive service; the page then tells it runs.
        val switch = hub.findViewById<ToggleSwitch>(R.id.receive_switch)
        switch.performClick()
        HubIdle.drain()
        // nextStartedService pops the oldest recorded start intent, so this is the intent the
        // switch sent; the service's own code is never run in this test.
        val started = shadowOf(main.application).nextStartedService
        assertEquals(FileReceiveUploadService::class.java.name, started.component!!.className)
        assertTrue(switch.isChecked)
        // This holds even though the service was only recorded and never created, so the running
        // state is known on the launcher side.
        assertTrue(LauncherHelper.isReceiverRunning(main))
        assertEquals(main.getString(R.string.file_receive_status_on), text(R.id.file_receive_status))

        // Off again: the service is stopped and the page is back to idle.
        switch.performClick()
        HubIdle.drain()
        // nextStoppedService pops the recorded stopService call; matching the class name shows the
        // switch stopped the same service it started.
        assertEquals(FileReceiveUploadService::class.java.name, shadowOf(main.application).nextStoppedService.component!!.className)
        assertFalse(LauncherHelper.isReceiverRunning(main))
        assertEquals(main.getString(R.string.file_receive_status_off), text(R.id.file_receive_status))
        assertEquals(main.getString(R.string.file_receive_idle), text(R.id.share_receive_url_text))
    }
}
