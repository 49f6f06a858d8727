/*
 * Saves one app's component in the shortcut preference and asks the desktop's shortcut bar to
 * rebuild. It checks that the bar shows that app's label on a tile followed by one more child, and
 * that tapping the tile starts the app's main activity. The activity is first registered with the
 * shadow package manager so both its label and its launch resolve.
 */
package app.launcher.ui

import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ShortcutBarControllerTest {
    @Test
    fun addedShortcutShowsOnTheBarAndLaunchesItsApp() {
        val app = RuntimeEnvironment.getApplication()
        val music = ComponentName("com.example.music", "com.example.music.PlayerActivity")
        shadowOf(app.packageManager).addActivityIfNotPresent(music)
        val activity = DesktopIdle.start()
        // The picker saves the chosen app; the bar shows it on its next refresh.
        DesktopIdle.prefs().edit().putString("shortcut_components", music.flattenToString()).commit()
        activity.shortcutBar.populateShortcuts(false)
        DesktopIdle.drain()
        val bar = activity.binding().shortcutContainer
        // The app's tile, then the "+" that opens the picker for the free slots.
        assertEquals(2, bar.childCount)
        val tile = bar.getChildAt(0) as ViewGroup
        val label = app.packageManager.getActivityInfo(music, 0).loadLabel(app.packageManager).toString()
        // The tile's second child is its label; the expected text comes from the package manager
        // instead of a literal.
        assertEquals(label, (tile.getChildAt(1) as TextView).text.toString())
        SystemClock.sleep(1000)
        tile.performClick()
        // Runs the main looper so the click's posted launch reaches Robolectric's started-activity
        // record.
        shadowOf(Looper.getMainLooper()).idle()
        val started = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_MAIN, started.action)
        assertEquals(music, started.component)
    }
}
