/*
 * Drives the hub from the sound page to the receive page, turns the receive switch on, and then
 * runs the started upload service by hand under Robolectric so two real uploads reach it. The test
 * picks the port and passes it through a system property the service reads. It reads the session
 * token from the launcher's shared preferences. The token must be present once the switch has run,
 * or the non-null assertion throws. The test then polls the hub's file list adapter and its
 * address label until both reflect the service.
 */
package app.launcher.ui

import android.content.Context
import android.net.ConnectivityManager
import android.net.LinkAddress
import android.net.LinkProperties
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.launcher.nav.NavBarActionGate
import app.widget.ToggleSwitch
import com.fenvevia.qiangu.launcher.FileReceiveUploadService
import com.fenvevia.qiangu.launcher.FileReceiveUploadServiceTest
import com.fenvevia.qiangu.launcher.R
import com.fenvevia.qiangu.launcher.ac.CoreTestHost.waitFor
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import java.net.ServerSocket

/** The receive page lists what the receive service saved and shows the port it runs on. */
@RunWith(RobolectricTestRunner::class)
class ReceiveListTest {
    /**
     * Kept so the teardown can destroy the service built in the test; it is null when the test
     * fails before building it, hence the safe call.
     */
    private var service: ServiceController<FileReceiveUploadService>? = null

    @After
    fun stop() {
        service?.destroy()
        // System properties are process-wide, so the chosen port is cleared to keep it out of
        // later tests in the same JVM.
        System.clearProperty(FileReceiveUploadService.PORT_PROPERTY)
    }

    @Test
    fun twoUploadedFilesAreListedAndTheAddressCarriesTheServicesPort() {
        // Resets the nav bar's process-wide tap throttle so the hub clicks below are not dropped
        // as coming too soon after an earlier test's taps.
        NavBarActionGate.lastActionTimes.fill(0L)
        // Binding port 0 makes the OS pick a free port; the socket is closed at once so the
        // service can bind the same number.
        val port = ServerSocket(0).use { it.localPort }
        System.setProperty(FileReceiveUploadService.PORT_PROPERTY, port.toString())
        val (main, hub) = HubIdle.open()
        // The car is on a Wi-Fi network.
        val cm = main.getSystemService(ConnectivityManager::class.java)
        // Gives the active network a link address, which the page later shows in front of the
        // port.
        shadowOf(cm).setLinkProperties(cm.activeNetwork, LinkProperties().apply { addLinkAddress(LinkAddress("192.168.1.20/24")) })
        hub.findViewById<View>(R.id.hub_entry_click_sound).performClick()
        HubIdle.drain()
        hub.findViewById<View>(R.id.door_sound_open_receive).performClick()
        HubIdle.drain()
        hub.findViewById<ToggleSwitch>(R.id.receive_switch).performClick()
        HubIdle.drain()
        // Robolectric only records startService; building the service from the recorded intent and
        // calling create and startCommand is what actually runs it.
        service = Robolectric.buildService(FileReceiveUploadService::class.java, shadowOf(main.application).nextStartedService).create().startCommand(0, 1)

        val token = main.getSharedPreferences("launcher_prefs", Context.MODE_PRIVATE).getString("file_receive_session_token", null)!!
        assertEquals(200, FileReceiveUploadServiceTest.upload(port, token, "a.txt", "one").first)
        assertEquals(200, FileReceiveUploadServiceTest.upload(port, token, "b.txt", "two").first)
        val list = hub.findViewById<RecyclerView>(R.id.file_receive_list).adapter as FileListAdapter
        // Each poll drains the hub's looper one pass so refreshes posted after the uploads are
        // applied; the uploads finish outside the test's looper, hence polling instead of a single
        // drain.
        assertTrue(waitFor { HubIdle.drain(1); list.files.size == 2 })
        assertEquals(setOf("a.txt", "b.txt"), list.files.map { it.name }.toSet())
        // The label is address and port with no scheme, the address coming from the link
        // properties set above.
        assertTrue(waitFor { HubIdle.drain(1); hub.findViewById<TextView>(R.id.share_receive_url_text).text.toString() == "192.168.1.20:$port" })
    }
}
