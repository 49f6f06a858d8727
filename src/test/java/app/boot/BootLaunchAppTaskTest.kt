/*
 * Checks that scheduleBootLaunch opens the chosen app once per power-on. Preferences name the app,
 * set a zero return delay and record the current elapsed time as this boot. The main looper is
 * then run for five seconds so that the scheduled launch happens. A second call in the same boot
 * must start nothing, which shows the task remembers the boot it already served.
 */
package app.boot

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import android.os.SystemClock
import app.util.LauncherUtils
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BootLaunchAppTaskTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun chosenAppOpensOncePerPowerOn() {
        val maps = ComponentName("com.example.maps", "com.example.maps.MainActivity")
        shadowOf(app.packageManager).apply {
            addActivityIfNotPresent(maps)
            addIntentFilterForActivity(maps, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        }
        // The user chose the app; the boot broadcast recorded this power-on.
        // (Written through the launcher's cached handle too: it outlives one test's application.)
        for (prefs in setOf(app.getSharedPreferences("launcher_prefs", Context.MODE_PRIVATE), LauncherUtils.getPrefs(app))) {
            // commit writes synchronously, so the values are stored before the task is scheduled.
            // elapsedRealtime marks the current power-on as the boot event.
            prefs.edit()
                .putBoolean("boot_launch_app_enabled", true)
                .putString("boot_launch_app_package", "com.example.maps")
                .putInt("boot_launch_app_return_delay_sec", 0)
                .putLong("boot_event_elapsed_ms", SystemClock.elapsedRealtime())
                .commit()
        }

        BootLaunchAppTask.scheduleBootLaunch(app)
        // Running the main looper for five seconds of fake time executes any delayed post due
        // within that window.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        // nextStartedActivity consumes the intent it returns, so the check below sees only starts
        // made after this point.
        assertEquals(maps, shadowOf(app).nextStartedActivity?.component)

        // A second desktop-ready signal in the same power-on opens nothing.
        BootLaunchAppTask.scheduleBootLaunch(app)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        // A null here means the second call started no activity at all.
        assertNull(shadowOf(app).nextStartedActivity)
    }
}
