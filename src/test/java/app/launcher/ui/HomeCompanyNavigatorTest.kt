/*
 * Checks that the desktop's home and company icons start the saved map app with a view intent. The
 * intent carries the home or corp destination URI and the app's package. The map activity is
 * registered with the shadow package manager, and its flattened component is saved under
 * nav_component before DesktopIdle.start, so both are in place when the desktop starts.
 */
package app.launcher.ui

import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HomeCompanyNavigatorTest {
    @Test
    fun homeAndCompanyOpenTheSavedMapAppsRoutes() {
        val app = RuntimeEnvironment.getApplication()
        val map = ComponentName("com.autonavi.amapauto", "com.autonavi.auto.remote.fill.UsbFillActivity")
        shadowOf(app.packageManager).addActivityIfNotPresent(map)
        DesktopIdle.prefs().edit().putString("nav_component", map.flattenToString()).commit()
        val activity = DesktopIdle.start()
        val b = activity.binding()

        b.iconEleven.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val home = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, home.action)
        assertEquals("androidauto://navi2SpecialDest?dest=home", home.dataString)
        assertEquals(map.packageName, home.`package`)

        // nextStartedActivity takes the recorded start off the queue, so this read sees only the
        // company tap's intent.
        b.iconTwelve.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("androidauto://navi2SpecialDest?dest=corp", shadowOf(app).nextStartedActivity.dataString)
    }
}
