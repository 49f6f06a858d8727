package app.launcher.nav

import android.os.Looper
import android.view.View
import app.launcher.ui.SettingsClickListener
import com.fenvevia.qiangu.launcher.LauncherNavBarAccessibilityService
import com.fenvevia.qiangu.launcher.MainActivity
import com.fenvevia.qiangu.launcher.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class NavigationHelperTest {
    @Test
    fun settingsRowOpensTheHideWhitelistPopupOnlyWithTheAccessibilityService() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val row = View(main)

        SettingsClickListener(1, main.deskPanel).onClick(row)
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(NavigationHelper.popupHelper.visible)
        assertEquals(main.getString(R.string.settings_nav_shortcut_accessibility_required_toast), ShadowToast.getTextOfLatestToast())

        val service = Robolectric.buildService(LauncherNavBarAccessibilityService::class.java).create().get()
        // The system binds the service and then calls onServiceConnected.
        ReflectionHelpers.callInstanceMethod<Unit>(service, "onServiceConnected")
        shadowOf(Looper.getMainLooper()).idle()
        SettingsClickListener(1, main.deskPanel).onClick(row)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(NavigationHelper.popupHelper.attached && NavigationHelper.popupHelper.visible)
        assertNotNull(NavigationHelper.popupHelper.customView!!.findViewById<View>(R.id.nav_recycler_view))
    }
}
