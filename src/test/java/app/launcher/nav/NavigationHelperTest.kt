/*
 * Checks that settings row 1 opens the nav-hide whitelist popup only once the nav bar
 * accessibility service is connected. Without the service, the row shows a toast and no popup.
 * With it, the popup attaches and its list fills after a background load with the one launchable
 * map app registered on the package manager.
 */
package app.launcher.nav

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import android.view.View
import androidx.recyclerview.widget.RecyclerView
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
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class NavigationHelperTest {
    @Test
    fun settingsRowOpensTheHideWhitelistPopupOnlyWithTheAccessibilityService() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val row = View(main)
        val map = ComponentName("com.autonavi.amapauto", "com.autonavi.amapauto.MainActivity")
        shadowOf(main.packageManager).addActivityIfNotPresent(map)
        // A launcher-category main activity, so the map counts as a launchable app.
        shadowOf(main.packageManager).addIntentFilterForActivity(map, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })

        SettingsClickListener(1, main.deskPanel).onClick(row)
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(NavigationHelper.popupHelper.visible)
        // The toast tells the user the accessibility service is needed.
        assertEquals(main.getString(R.string.settings_nav_shortcut_accessibility_required_toast), ShadowToast.getTextOfLatestToast())

        val service = Robolectric.buildService(LauncherNavBarAccessibilityService::class.java).create().get()
        // The system binds the service and then calls onServiceConnected.
        ReflectionHelpers.callInstanceMethod<Unit>(service, "onServiceConnected")
        shadowOf(Looper.getMainLooper()).idle()
        SettingsClickListener(1, main.deskPanel).onClick(row)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(NavigationHelper.popupHelper.attached && NavigationHelper.popupHelper.visible)
        val list = NavigationHelper.popupHelper.customView!!.findViewById<RecyclerView>(R.id.nav_recycler_view)
        assertNotNull(list)
        // The nav apps load off the main thread and then fill the popup.
        for (i in 0 until 60) {
            if (NavigationHelper.pendingInfo != null) break
            Thread.sleep(50)
            ShadowLooper.idleMainLooper()
        }
        // The registered map app is the only row.
        assertEquals(1, list.adapter!!.itemCount)
        assertEquals("com.autonavi.amapauto", NavigationHelper.pendingInfo!!.apps[0].activityInfo.packageName)
    }
}
