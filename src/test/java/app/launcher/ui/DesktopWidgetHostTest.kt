/*
 * Checks that the desktop's status icons describe the ADB link and the nav-bar accessibility
 * service. Both read off at start, and the service reads on once it connects and the timed refresh
 * has run.
 */
package app.launcher.ui

import android.os.Looper
import com.fenvevia.qiangu.launcher.LauncherNavBarAccessibilityService
import com.fenvevia.qiangu.launcher.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class DesktopWidgetHostTest {
    @Test
    fun statusIconsShowTheAdbLinkAndTheNavBarService() {
        val activity = DesktopIdle.start()
        val b = activity.binding()
        // Neither the local ADB link nor the nav-bar service is up.
        assertEquals(activity.getString(R.string.adb_status_off), b.ivDesktopNavAdbStatus.contentDescription)
        assertEquals(activity.getString(R.string.accessibility_status_off), b.ivDesktopNavA11yStatus.contentDescription)

        // The system binds the nav-bar service: the next timed refresh shows it on.
        val service = Robolectric.buildService(LauncherNavBarAccessibilityService::class.java).create().get()
        // Called through ReflectionHelpers, as the system would call it when binding the service.
        ReflectionHelpers.callInstanceMethod<Unit>(service, "onServiceConnected")
        // Six seconds of looper time let the next timed refresh run and rewrite the description.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
        assertEquals(activity.getString(R.string.accessibility_status_on), b.ivDesktopNavA11yStatus.contentDescription)
    }
}
