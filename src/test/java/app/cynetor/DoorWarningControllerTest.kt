package app.cynetor

import android.hardware.bydauto.bodywork.BYDAutoBodyworkDevice
import android.view.View
import com.fenvevia.qiangu.launcher.LauncherNavBarAccessibilityService
import com.fenvevia.qiangu.launcher.ac.CoreTestHost
import com.fenvevia.qiangu.launcher.ac.CoreTestHost.waitFor
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToneGenerator

@RunWith(RobolectricTestRunner::class)
class DoorWarningControllerTest {
    private val app = RuntimeEnvironment.getApplication()
    private val body = BYDAutoBodyworkDevice.getInstance(app)

    @After
    fun tearDown() {
        DoorWarningController.stopWarning()
        body.setDoorState("1,0")
        body.closeTrunkDoor()
        CoreTestHost.tearDown()
    }

    @Test
    fun openingDoorOrTrunkBlinksItsPanelAndBeeps() {
        CoreTestHost.startAdbd(app)
        val service = Robolectric.buildService(LauncherNavBarAccessibilityService::class.java).create().get()
        DoorWarningController.startWarning(service)
        val overlay = DoorWarningController.overlay!!
        assertTrue(overlay.isAttached)
        // The monitor's start-up resyncs (silent) have read the closed doors before the driver opens his.
        val resynced = CyneTorMonitor.executor.submit {}
        assertTrue(waitFor { resynced.isDone && CyneTorMonitor.getDriveSideLeftOpen() == false })
        ShadowToneGenerator.reset()

        body.setDoorState("1,1")
        assertTrue(waitFor { overlay.frontLeftPanel?.visibility == View.VISIBLE })
        assertTrue(waitFor { ShadowToneGenerator.getPlayedTones().isNotEmpty() })
        body.setDoorState("1,0")
        assertTrue(waitFor { overlay.frontLeftPanel?.visibility == View.GONE })

        body.openTrunkDoor()
        assertTrue(waitFor { overlay.overlayExtraPanel?.visibility == View.VISIBLE })
    }
}
