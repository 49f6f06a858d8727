/*
 * Decides whether vehicle control may go ahead and arranges a one-time ready toast.
 * checkVehicleReady first requires LicenseVerifier.isAllowed. It then treats the vehicle as ready
 * only when VehicleControlGate is enabled and the AC core service is both connected and usable; in
 * that case it calls scheduleReadyCheck, and otherwise it shows a throttled not-ready toast.
 * scheduleReadyCheck posts at most one MainThreadTask after 600 ms, guarded by the atomic flags.
 * markReadyToastShown stores elapsedRealtime in prefs so the toast is not repeated, and
 * resetReadyToastCount clears the flags and that stored time.
 */
package app.launcher.ui

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import app.apps.LicenseManager
import app.apps.LicenseVerifier
import app.boot.LanguageManager
import app.boot.VehicleControlGate
import app.launcher.control.MainThreadTask
import com.fenvevia.qiangu.launcher.ac.AcCoreServiceClient
import com.fenvevia.qiangu.launcher.ac.AcCoreServiceLauncher
import java.util.concurrent.atomic.AtomicBoolean

object ReadyToastHelper {
    private const val READY_TOAST_COOLDOWN_MS = 1800L

    private const val READY_TOAST_DELAY_MS = 600L

    private const val STARTUP_TOAST_ELAPSED_KEY = "vehicle_ready_toast_elapsed_ms"

    @JvmField
    val mainHandler = Handler(Looper.getMainLooper())

    @Volatile
    @JvmField
    var lastToastUptimeMs: Long = 0L

    @JvmField
    val readyToastShown = AtomicBoolean(false)

    @JvmField
    val readyCheckScheduled = AtomicBoolean(false)

    @JvmField
    val pendingFlag = AtomicBoolean(false)

    fun markReadyToastShown(context: Context) {
        readyToastShown.set(true)
        readyCheckScheduled.set(false)
        LanguageManager.getPrefs(context.applicationContext).edit().putLong(STARTUP_TOAST_ELAPSED_KEY, SystemClock.elapsedRealtime()).apply()
    }

    @JvmStatic
    fun checkVehicleReady(context: Context): Boolean {
        if (!LicenseVerifier.isAllowed(context)) {
            LicenseManager.exitOnTamper()
            return false
        }
        if (VehicleControlGate.isEnabled(context) && isCoreConnected()) {
            scheduleReadyCheck(context.applicationContext)
            return true
        }
        val now = SystemClock.uptimeMillis()
        // Throttles the not-ready toast: with the last toast at uptime 10000, a call at 11000 (gap
        // 1000) stays silent, and one at 11800 (gap 1800) shows it and moves the mark to 11800.
        if (now - lastToastUptimeMs >= READY_TOAST_COOLDOWN_MS) {
            lastToastUptimeMs = now
            ToastHelper.showResource(context, false, 2131822666)
        }
        return false
    }

    fun isCoreConnected(): Boolean = AcCoreServiceClient.getInstance().isConnected && AcCoreServiceLauncher.isUsableCoreUp()

    fun scheduleReadyCheck(context: Context) {
        val ctx = context.applicationContext
        if (readyToastShown.get()) {
            return
        }
        if (hasReadyToastElapsed(ctx)) {
            readyToastShown.set(true)
            return
        }
        // The ready check also waits for the first-launch setup flag in prefs, so nothing is
        // posted before setup completes.
        val setupCompleted = LanguageManager.getPrefs(ctx).getBoolean("first_launch_setup_complete", false)
        if (!setupCompleted || !VehicleControlGate.isEnabled(ctx) || !isCoreConnected()) {
            return
        }
        // Only the caller that flips the flag from false to true posts the task, so repeated ready
        // checks never queue a second one until markReadyToastShown or resetReadyToastCount clears
        // it.
        if (!readyCheckScheduled.compareAndSet(false, true)) {
            return
        }
        mainHandler.postDelayed(MainThreadTask(ctx, 16), READY_TOAST_DELAY_MS)
    }

    /** Vehicle control was taken back: the ready toast shows again the next time the car is ready. */
    @JvmStatic
    fun resetReadyToastCount(context: Context) {
        readyToastShown.set(false)
        readyCheckScheduled.set(false)
        lastToastUptimeMs = 0L
        LanguageManager.getPrefs(context.applicationContext).edit().remove(STARTUP_TOAST_ELAPSED_KEY).apply()
    }

    fun hasReadyToastElapsed(context: Context): Boolean {
        val ts = LanguageManager.getPrefs(context).getLong(STARTUP_TOAST_ELAPSED_KEY, -1L)
        // elapsedRealtime restarts at boot, so a time stored at 500000 reads as not elapsed at
        // 20000 after a reboot, and the toast can show again.
        return ts >= 0L && SystemClock.elapsedRealtime() >= ts
    }
}
