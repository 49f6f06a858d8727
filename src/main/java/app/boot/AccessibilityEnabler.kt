package app.boot

import android.Manifest
import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import android.provider.Settings
import android.util.Log
import com.fenvevia.qiangu.launcher.LauncherNavBarAccessibilityService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Turns the launcher's accessibility service on. The secure settings are written directly when
 * the app holds WRITE_SECURE_SETTINGS; otherwise nothing can be written from here and recovery
 * waits for the local-ADB or Core channels of [NavBarBootCoordinator].
 */
object AccessibilityEnabler {

    /** True while an enable pass of the nav-bar service is busy; cleared when it ends. */
    @JvmField val adbReady = AtomicBoolean(false)

    /** True for the whole duration of one enable write. */
    @JvmField val writeInProgress = AtomicBoolean(false)

    /** True from an enable request until its write has run. */
    @JvmField val enableRequested = AtomicBoolean(false)

    val isWriteInProgress: AtomicBoolean
        get() = writeInProgress

    private val worker = Executors.newSingleThreadExecutor()

    private fun component(context: Context): ComponentName =
        ComponentName(context.packageName, LauncherNavBarAccessibilityService::class.java.name)

    fun isServiceRunning(): Boolean = LauncherNavBarAccessibilityService.instance != null

    /** The service is switched on in the secure settings and accessibility itself is on. */
    fun isServiceReady(context: Context): Boolean {
        val resolver = context.applicationContext.contentResolver
        val enabled = Settings.Secure.getInt(resolver, Settings.Secure.ACCESSIBILITY_ENABLED, 0) == 1
        if (!enabled) return false
        val services = Settings.Secure.getString(resolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES).orEmpty()
        val own = component(context)
        return services.split(':').any { entry ->
            ComponentName.unflattenFromString(entry.trim()) == own
        }
    }

    fun hasWriteSecureSettings(context: Context): Boolean =
        context.checkSelfPermission(Manifest.permission.WRITE_SECURE_SETTINGS) == PackageManager.PERMISSION_GRANTED

    /** Enables the service when it is not running. */
    fun ensureRunning(context: Context) {
        if (isServiceRunning()) return
        enable(context)
    }

    /** Queues one enable write on the worker thread. */
    fun enable(context: Context) {
        val appContext = context.applicationContext
        if (!enableRequested.compareAndSet(false, true)) return
        worker.execute {
            try {
                AccessibilityRefreshTask(appContext, false, 0).invoke()
            } finally {
                enableRequested.set(false)
            }
        }
    }

    /**
     * Adds the service to the enabled list and switches accessibility on. With [forceRefresh] the
     * entry is removed and written again, which makes the system rebind a dead service. [mode] 1
     * only removes the entry. Returns whether the write was done.
     */
    fun enableAccessibility(context: Context, forceRefresh: Boolean, mode: Int): Boolean {
        if (!hasWriteSecureSettings(context)) {
            Log.i("AccessibilityEnabler", "no WRITE_SECURE_SETTINGS, write skipped")
            return false
        }
        return runCatching {
            val resolver = context.contentResolver
            val own = component(context).flattenToString()
            val current = Settings.Secure.getString(resolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES).orEmpty()
            val others = current.split(':').map { it.trim() }
                .filter { it.isNotEmpty() && ComponentName.unflattenFromString(it) != component(context) }
            if (forceRefresh || mode == 1) {
                Settings.Secure.putString(resolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, others.joinToString(":"))
            }
            if (mode != 1) {
                Settings.Secure.putString(resolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, (others + own).joinToString(":"))
                Settings.Secure.putInt(resolver, Settings.Secure.ACCESSIBILITY_ENABLED, 1)
            }
            true
        }.getOrElse { error ->
            Log.w("AccessibilityEnabler", "secure settings write failed: ${error.message}")
            false
        }
    }
}
