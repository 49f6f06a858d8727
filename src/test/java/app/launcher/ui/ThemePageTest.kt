/*
 * Walks the Theme page's four switches in order and checks AppCompat's default night mode after
 * each one. It also checks the screen mode the launcher writes to a fake car settings provider.
 * CarSettings serves a single value column from a shared static mode and stores the value of any
 * update, so the test can see what the launcher wrote. For the timed case, the test sets dark to
 * start one hour ahead and light two hours ahead, so the current time falls in the light period.
 */
package app.launcher.ui

import android.content.ContentProvider
import android.content.ContentValues
import android.database.MatrixCursor
import android.net.Uri
import android.view.View
import androidx.appcompat.app.AppCompatDelegate
import app.widget.ToggleSwitch
import com.fenvevia.qiangu.launcher.R
import com.fenvevia.qiangu.launcher.ac.CoreTestHost.waitFor
import java.util.Calendar
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The Theme page's switches: dark, car screen, timed and follow-system each change the night mode. */
@RunWith(RobolectricTestRunner::class)
class ThemePageTest {
    /** The car's settings provider, as the head unit has it: the system screen mode (1 light, 2 dark). */
    class CarSettings : ContentProvider() {
        /**
         * Returning true reports that the provider loaded.
         */
        override fun onCreate() = true
        /**
         * Every query, whatever the uri, projection or selection, returns one row holding the
         * current mode.
         */
        override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?) =
            MatrixCursor(arrayOf("value")).apply { addRow(arrayOf<Any>(mode)) }
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?): Int {
            // Only the integer under the value key is kept; returning 1 reports one row changed.
            mode = values!!.getAsInteger("value")
            return 1
        }
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
        override fun getType(uri: Uri): String? = null

        companion object {
            @Volatile var mode = 1
        }
    }

    @After
    fun followSystem() = AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)

    @Test
    fun theThemePagesSwitchesChangeTheNightMode() {
        // Registers the provider under the carsettings authority so the launcher's resolver calls
        // reach it.
        Robolectric.setupContentProvider(CarSettings::class.java, "carsettings")
        val hub = HubIdle.open().second
        hub.findViewById<View>(R.id.hub_entry_theme).performClick()
        HubIdle.drain()
        // Each row is a container whose switch is the child with the shared switch_widget id.
        fun switch(id: Int) = hub.findViewById<View>(id).findViewById<ToggleSwitch>(R.id.switch_widget)
        fun night() = AppCompatDelegate.getDefaultNightMode()
        assertTrue(switch(R.id.row_theme_follow_system).isChecked)

        switch(R.id.row_theme_dark).performClick()
        assertTrue(waitFor { night() == AppCompatDelegate.MODE_NIGHT_YES })
        assertFalse(switch(R.id.row_theme_follow_system).isChecked)

        // The car's own screen follows the theme once its switch is on.
        switch(R.id.row_theme_car_screen).performClick()
        // 2 is the provider's dark value, so turning the car-screen switch on pushes the current
        // dark theme to the car.
        assertTrue(waitFor { CarSettings.mode == 2 })

        // Timed: the dark period starts in an hour, so it is day now.
        val now = Calendar.getInstance().let { it.get(Calendar.HOUR_OF_DAY) * 60 + it.get(Calendar.MINUTE) }
        // Values are minutes since midnight, and modulo 1440 wraps past midnight. At 23:30 (1410),
        // dark starts at 30 and light at 90, so the current time lies outside the dark period.
        DesktopIdle.prefs().edit().putInt("theme_schedule_dark_min", (now + 60) % 1440).putInt("theme_schedule_light_min", (now + 120) % 1440).commit()
        switch(R.id.row_theme_schedule).performClick()
        assertTrue(waitFor { night() == AppCompatDelegate.MODE_NIGHT_NO && CarSettings.mode == 1 })
        assertFalse(switch(R.id.row_theme_dark).isChecked)

        // Following the system, which is at night.
        RuntimeEnvironment.setQualifiers("+night")
        switch(R.id.row_theme_follow_system).performClick()
        assertTrue(waitFor { night() == AppCompatDelegate.MODE_NIGHT_YES })
        assertFalse(switch(R.id.row_theme_schedule).isChecked)
    }
}
