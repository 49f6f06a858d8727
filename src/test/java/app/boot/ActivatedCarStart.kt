package app.boot

import android.Manifest
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import app.util.LauncherUtils
import com.fenvevia.qiangu.launcher.LauncherNavBarAccessibilityService
import com.fenvevia.qiangu.launcher.MainActivity
import com.fenvevia.qiangu.launcher.ac.AcCoreServiceClient
import com.fenvevia.qiangu.launcher.ac.CoreTestHost
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import java.time.Duration

/**
 * The plain start of an activated car, the head unit's part played as in the start example: adbd
 * (stand-in) runs, the launcher holds WRITE_SECURE_SETTINGS, the user chose the launcher's own nav
 * bar and the vehicle control is applied. Power-on, then the desktop; the system binds the
 * accessibility service once the launcher enabled it. [prefs] adds the user's own settings.
 */
object ActivatedCarStart {
    fun start(prefs: Map<String, Any> = emptyMap()): LauncherNavBarAccessibilityService {
        val app = RuntimeEnvironment.getApplication()
        ReflectionHelpers.setStaticField(LanguageManager::class.java, "prefs", null)
        CoreTestHost.startAdbd(app)
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_SECURE_SETTINGS)
        for (p in setOf(app.getSharedPreferences("launcher_prefs", Context.MODE_PRIVATE), LauncherUtils.getPrefs(app))) {
            val edit = p.edit()
                .putBoolean("disclaimer_accepted", true)
                .putBoolean("first_launch_setup_complete", true)
                .putBoolean("system_bar_prefs_v2", true)
                .putBoolean("oem_navbar_enabled", false)
                .putBoolean("custom_system_bars_enabled", true)
                .putBoolean("vehicle_control_applied", true)
            for ((k, v) in prefs) when (v) {
                is Boolean -> edit.putBoolean(k, v)
                is Int -> edit.putInt(k, v)
                else -> edit.putString(k, v.toString())
            }
            edit.commit()
        }
        app.sendBroadcast(Intent("com.fenvevia.action.ACC_ON"))
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        Robolectric.buildActivity(MainActivity::class.java).setup()
        fun serviceEnabled() = Settings.Secure.getString(app.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES)
            .orEmpty().contains(LauncherNavBarAccessibilityService::class.java.name)
        assertTrue(waitFor { AcCoreServiceClient.getInstance().isConnected() && serviceEnabled() })
        val service = Robolectric.buildService(LauncherNavBarAccessibilityService::class.java).create().get()
        ReflectionHelpers.callInstanceMethod<Unit>(service, "onServiceConnected")
        shadowOf(Looper.getMainLooper()).idle()
        return service
    }

    /** Runs the main looper, its clock keeping pace, until [done] or 60 s pass (the boot path's waits are long). */
    fun waitFor(done: () -> Boolean): Boolean {
        val deadline = System.currentTimeMillis() + 60_000L
        while (!done() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(20L)
        }
        shadowOf(Looper.getMainLooper()).idle()
        return done()
    }
}
