package app.boot

import android.Manifest
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import android.provider.Settings
import app.util.LauncherUtils
import com.fenvevia.qiangu.launcher.LauncherNavBarAccessibilityService
import com.fenvevia.qiangu.launcher.MainActivity
import com.fenvevia.qiangu.launcher.ac.AcCoreServiceClient
import com.fenvevia.qiangu.launcher.ac.CoreTestHost
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.util.ReflectionHelpers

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
        ReflectionHelpers.setStaticField(LanguageManager::class.java, "prefs", null)
        CoreTestHost.startAdbd(app)
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_SECURE_SETTINGS)
        // An activated car whose user chose the launcher's nav bar and "Podcasts" as the boot app.
        for (prefs in setOf(app.getSharedPreferences("launcher_prefs", Context.MODE_PRIVATE), LauncherUtils.getPrefs(app))) {
            prefs.edit()
                .putBoolean("disclaimer_accepted", true)
                .putBoolean("first_launch_setup_complete", true)
                .putBoolean("system_bar_prefs_v2", true)
                .putBoolean("oem_navbar_enabled", false)
                .putBoolean("custom_system_bars_enabled", true)
                .putBoolean("vehicle_control_applied", true)
                .putBoolean("boot_launch_app_enabled", true)
                .putString("boot_launch_app_package", podcasts.packageName)
                .putInt("boot_launch_app_return_delay_sec", 0)
                .commit()
        }
        app.sendBroadcast(Intent("com.fenvevia.action.ACC_ON"))
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        Robolectric.buildActivity(MainActivity::class.java).setup()
        fun serviceEnabled() = Settings.Secure.getString(app.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES)
            .orEmpty().contains(LauncherNavBarAccessibilityService::class.java.name)
        assertTrue(CoreTestHost.waitFor { AcCoreServiceClient.getInstance().isConnected() && serviceEnabled() })
        // The system binds the accessibility service that the launcher enabled.
        val service = Robolectric.buildService(LauncherNavBarAccessibilityService::class.java).create().get()
        ReflectionHelpers.callInstanceMethod<Unit>(service, "onServiceConnected")

        var started: Intent? = null
        assertTrue(CoreTestHost.waitFor {
            generateSequence { shadowOf(app).nextStartedActivity }.firstOrNull { it.component == podcasts }?.let { started = it }
            started != null
        })
        assertEquals(podcasts, started!!.component)
    }
}
