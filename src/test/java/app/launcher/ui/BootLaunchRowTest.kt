/*
 * Checks that the nav-bar settings card shows the boot-launch row with its title and the label of
 * the app stored under boot_launch_app_package. The package is installed in Robolectric's package
 * manager first, so its label "Podcasts" can be resolved.
 */
package app.launcher.ui

import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.view.View
import android.widget.TextView
import app.settings.SettingsCard
import com.fenvevia.qiangu.launcher.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BootLaunchRowTest {
    @Test
    fun bootRowShowsItsTitleAndTheChosenApp() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = "com.example.podcasts"
            applicationInfo = ApplicationInfo().apply { packageName = "com.example.podcasts"; nonLocalizedLabel = "Podcasts" }
        })
        // commit writes synchronously, so the value is stored before HubIdle.open builds the hub.
        DesktopIdle.prefs().edit().putString("boot_launch_app_package", "com.example.podcasts").commit()
        val (_, hub) = HubIdle.open()
        // The card is found by its enum name used as a view tag, and the drain lets the page's
        // posted work finish before the row is read.
        hub.findViewWithTag<View>(SettingsCard.NAV_BAR.name).performClick()
        HubIdle.drain()
        val row = hub.findViewById<View>(R.id.row_boot_launch_app)
        assertEquals(View.VISIBLE, hub.findViewById<View>(R.id.settings_card_nav_bar).visibility)
        assertEquals(app.getString(R.string.panel_boot_launch), row.findViewById<TextView>(android.R.id.title).text.toString())
        assertEquals("Podcasts", row.findViewById<TextView>(android.R.id.summary).text.toString())
    }
}
