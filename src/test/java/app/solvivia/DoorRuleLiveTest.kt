package app.solvivia

import android.content.Intent
import android.hardware.bydauto.ac.BYDAutoAcDevice
import android.hardware.bydauto.bodywork.BYDAutoBodyworkDevice
import android.provider.Settings
import app.apps.DeviceIdentity
import app.cynetor.CyneTorMonitor
import app.launcher.ui.DesktopIdle
import com.fenvevia.qiangu.launcher.ac.CoreTestHost
import com.fenvevia.qiangu.launcher.ac.CoreTestHost.waitFor
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** A saved door rule runs its action when the driver opens the door. */
@RunWith(RobolectricTestRunner::class)
class DoorRuleLiveTest {
    private val app = RuntimeEnvironment.getApplication()
    private val body = BYDAutoBodyworkDevice.getInstance(app)

    @After
    fun tearDown() {
        body.setDoorState("1,0")
        CoreTestHost.tearDown()
    }

    @Test
    fun openingTheDoorRunsItsRule() {
        CoreTestHost.startAdbd(app)
        // An activated unit, bound to this car, with the vehicle control applied (test state only).
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "head-unit-1")
        DesktopIdle.prefs().edit()
            .putBoolean(DeviceIdentity.activatedKey(), true)
            .putString(DeviceIdentity.boundDeviceKey(), DeviceIdentity.deviceId(app))
            .putBoolean(DeviceIdentity.membershipEnabledKey(), false)
            .putBoolean("vehicle_control_applied", true)
            .commit()
        // The user's rule: the driver's door opens, the climate goes on.
        SeatLevels.saveRule(app, VehicleRule(
            kind = DoorKind.DOOR,
            positions = listOf(PositionCondition(DoorConfig.LEFT_FRONT, true)),
            actions = listOf(ActionItem(ActionType.AC_ON, "")),
        ))
        // Power-on applies the rules; the door monitor reads the closed doors first.
        BuiltinRules.onBootAction(app, Intent.ACTION_BOOT_COMPLETED)
        assertTrue(waitFor { SolviViaEngine.doorListening.get() && CyneTorMonitor.getLeftFrontState() == false })
        val car = BYDAutoAcDevice.getInstance(app)
        assertTrue(car.acState != 1)

        body.setDoorState("1,1")
        assertTrue(waitFor { car.acState == 1 })
    }
}
