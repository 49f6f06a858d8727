/*
 * Checks that, while the desktop window has focus, picking a nav app opens the launcher's own
 * picker dialog instead of starting an activity. Choosing its one row stores the app as
 * "package/class" under "nav_component" and closes the dialog. The map app is registered with the
 * package manager, focus is given through ShadowViewRootImpl, and the picker list fills in the
 * background.
 */
package app.launcher.nav

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import com.fenvevia.qiangu.launcher.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowViewRootImpl
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class PickerDialogTaskTest {
    @Test
    fun focusedDesktopPicksTheMapInItsOwnDialog() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val map = ComponentName("com.baidu.naviauto", "com.baidu.baidumaps.MapsActivity")
        val pm = shadowOf(main.packageManager)
        pm.addActivityIfNotPresent(map)
        pm.addIntentFilterForActivity(map, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        // The window manager gives the desktop the focus.
        val viewRoot = ReflectionHelpers.callInstanceMethod<Any>(main.window.decorView, "getViewRootImpl")
        Shadow.extract<ShadowViewRootImpl>(viewRoot).callWindowFocusChanged(true)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(main.hasWindowFocus())

        // A fresh process: no earlier pick inside the 50 ms guard (other tests ran in this JVM).
        app.launcher.nav.BlockRegistry.lastLoadTime = 0L
        main.homeNavigator.pickNavApp()
        // No activity starts; the choice goes through the dialog instead.
        assertNull(shadowOf(main.application).nextStartedActivity)
        val adapter = NavAppPicker.pickerAdapter!!
        // Up to 60 polls 50 ms apart, with the main looper idled each time, until the background
        // load fills the adapter.
        for (i in 0 until 60) {
            if (adapter.count > 0) break
            Thread.sleep(50)
            ShadowLooper.idleMainLooper()
        }
        assertEquals(1, adapter.count)
        val dialog = NavAppPicker.pickerDialog!!
        // The list lives under the dialog's rootView, or under the popup window's content when
        // rootView is null.
        val list = findList(dialog.rootView ?: dialog.popupWindow.contentView)!!
        // Clicks position 0 with no view and an id of 0.
        list.performItemClick(null, 0, 0)
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals("com.baidu.naviauto/com.baidu.baidumaps.MapsActivity", main.prefs.getString("nav_component", null))
        assertFalse(dialog.isOpen())
    }

    /**
     * Returns the first ListView found depth first in the tree, or null when there is none.
     */
    private fun findList(view: View): ListView? {
        if (view is ListView) return view
        if (view is ViewGroup) for (i in 0 until view.childCount) findList(view.getChildAt(i))?.let { return it }
        return null
    }
}
