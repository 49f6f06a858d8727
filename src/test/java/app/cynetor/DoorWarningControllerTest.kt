/*
 * Checks that once the accessibility service connects, opening the driver's door makes the
 * front-left panel visible and beeps, closing it hides the panel, and opening the trunk shows the
 * extra panel. Door and trunk are driven through the BYDAutoBodyworkDevice instance. The tear-down
 * stops the warning, turns the traffic light off and closes the door and trunk, so no state
 * carries into the next test.
 */
package app.cynetor

import android.Manifest
import android.content.Context
import android.hardware.bydauto.bodywork.BYDAutoBodyworkDevice
import android.view.View
import app.trafficlight.TrafficLightController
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import org.robolectric.shadows.ShadowToneGenerator

@RunWith(RobolectricTestRunner::class)
class DoorWarningControllerTest {
    private val app = RuntimeEnvironment.getApplication()
    private val body = BYDAutoBodyworkDevice.getInstance(app)

    @After
    fun tearDown() {
        DoorWarningController.stopWarning()
        TrafficLightController.setActive(app, false)
        // Resets the door to the same string the test uses for the closed door.
        body.setDoorState("1,0")
        body.closeTrunkDoor()
        CoreTestHost.tearDown()
    }

    @Test
    fun onceTheServiceConnectsOpeningDoorOrTrunkBlinksItsPanelAndBeeps() {
        CoreTestHost.startAdbd(app)
        // The traffic light was on before the restart, with location granted.
        app.getSharedPreferences("launcher_prefs", Context.MODE_PRIVATE).edit().putBoolean("traffic_light_enabled", true).commit()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // The system connects the accessibility service: the warnings (on by default) and the light resync.
        val service = Robolectric.buildService(LauncherNavBarAccessibilityService::class.java).create().get()
        ReflectionHelpers.callInstanceMethod<Unit>(service, "onServiceConnected")
        // Both the door overlay and the traffic light view must be up, which shows that connecting
        // started both.
        assertTrue(waitFor { DoorWarningController.overlay?.isAttached == true && TrafficLightController.view != null })
        val overlay = DoorWarningController.overlay!!
        // The monitor's start-up resyncs (silent) have read the closed doors before the driver opens his.
        val resynced = CyneTorMonitor.executor.submit {}
        assertTrue(waitFor { resynced.isDone && CyneTorMonitor.getDriveSideLeftOpen() == false })
        // Clears any tone from the start-up work, so only the door's beep counts.
        ShadowToneGenerator.reset()

        // The second field changes from 0 to 1, which the test treats as the driver's door
        // opening.
        body.setDoorState("1,1")
        assertTrue(waitFor { overlay.frontLeftPanel?.visibility == View.VISIBLE })
        assertTrue(waitFor { ShadowToneGenerator.getPlayedTones().isNotEmpty() })
        body.setDoorState("1,0")
        // Closing must set the panel to GONE, not INVISIBLE.
        assertTrue(waitFor { overlay.frontLeftPanel?.visibility == View.GONE })

        body.openTrunkDoor()
        assertTrue(waitFor { overlay.overlayExtraPanel?.visibility == View.VISIBLE })
    }
}
