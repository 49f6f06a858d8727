/*
 * Registers a launchable activity and starts ActivatedCarStart with boot-app settings that name
 * its package and a zero return delay. It then polls the started activities until one targets that
 * component. CoreTestHost.tearDown runs after the test.
 */
package app.boot

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import com.fenvevia.qiangu.launcher.ac.CoreTestHost
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The app chosen for boot opens at power-on on a car whose vehicle control is activated. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h480dp-land")
class BootAutoLaunchActivatedTest {
    private val app = RuntimeEnvironment.getApplication()

    @After
    fun tearDown() = CoreTestHost.tearDown()

    @Test
    fun chosenAppOpensAtPowerOnOnAnActivatedCar() {
        val podcasts = ComponentName("com.example.podcasts", "com.example.podcasts.MainActivity")
        shadowOf(app.packageManager).apply {
            addActivityIfNotPresent(podcasts)
            addIntentFilterForActivity(podcasts, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        }
        // The user chose "Podcasts" as the boot app.
        ActivatedCarStart.start(
            mapOf(
                "boot_launch_app_enabled" to true,
                "boot_launch_app_package" to podcasts.packageName,
                "boot_launch_app_return_delay_sec" to 0,
            )
        )
        var started: Intent? = null
        // waitFor's Boolean result is asserted, so the test fails if the block never finds the
        // start.
        assertTrue(CoreTestHost.waitFor {
            // Each poll empties the queue of started intents until it reaches the podcasts
            // component. Intents for other components are consumed and dropped, and the match is
            // kept in started.
            generateSequence { shadowOf(app).nextStartedActivity }.firstOrNull { it.component == podcasts }?.let { started = it }
            started != null
        })
        // The !! is safe to rely on here only because the assertion above passed.
        assertEquals(podcasts, started!!.component)
    }
}
