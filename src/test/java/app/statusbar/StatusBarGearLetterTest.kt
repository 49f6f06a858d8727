package app.statusbar

import android.hardware.bydauto.BYDAutoFeatureIds
import android.hardware.bydauto.gearbox.BYDAutoGearboxDevice
import android.provider.Settings
import android.view.ViewGroup
import android.widget.TextView
import app.apps.DeviceIdentity
import app.launcher.ActivityLauncher
import com.fenvevia.qiangu.launcher.LauncherNavBarAccessibilityService
import com.fenvevia.qiangu.launcher.R
import com.fenvevia.qiangu.launcher.ac.CoreTestHost
import com.fenvevia.qiangu.launcher.ac.CoreTestHost.waitFor
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class StatusBarGearLetterTest {
    private val app = RuntimeEnvironment.getApplication()
    private val gearbox = BYDAutoGearboxDevice.getInstance(app)

    @After
    fun tearDown() {
        gearbox.postEvent(1004, BYDAutoFeatureIds.GEARBOX_AUTO_MODE_TYPE, 1, null)
        CoreTestHost.tearDown()
    }

    @Test
    fun statusBarShowsTheCarsGearLetter() {
        CoreTestHost.startAdbd(app)
        // An activated unit with the vehicle control applied (test state only) and the gear item
        // chosen for the status bar.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "head-unit-1")
        app.getSharedPreferences("launcher_prefs", 0).edit()
            .putBoolean(DeviceIdentity.activatedKey(), true)
            .putString(DeviceIdentity.boundDeviceKey(), DeviceIdentity.deviceId(app))
            .putBoolean(DeviceIdentity.membershipEnabledKey(), false)
            .putBoolean("vehicle_control_applied", true)
            .putBoolean(ActivityLauncher.scopedKey(app, "status_bar_cover_item_visible_gear"), true)
            .commit()
        val service = Robolectric.buildService(LauncherNavBarAccessibilityService::class.java).create().get()
        ReflectionHelpers.callInstanceMethod<Unit>(service, "onServiceConnected")
        // The user switches the status bar on.
        StatusBarCover.setEnabled(app, true)

        fun gearText(): String? {
            val row = StatusBarCover.cover?.rootView as? ViewGroup ?: return null
            val item = (0 until row.childCount).map { row.getChildAt(it) }
                .firstOrNull { it.getTag(R.id.tag_reorder_key) == "gear" } as? ViewGroup ?: return null
            return (item.getChildAt(0) as TextView).text.toString()
        }
        // The car starts parked.
        assertTrue(waitFor { gearText() == "P" })
        for ((gear, letter) in listOf(2 to "R", 3 to "N", 4 to "D", 1 to "P")) {
            gearbox.postEvent(1004, BYDAutoFeatureIds.GEARBOX_AUTO_MODE_TYPE, gear, null)
            assertTrue("gear $gear shows ${gearText()}", waitFor { gearText() == letter })
        }
    }
}
