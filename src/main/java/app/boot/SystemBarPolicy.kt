/*
 * Decides whether the launcher's system-bar policy applies and queues that policy on one
 * background thread. The is* checks combine LauncherSystemBars, DeviceFeatureFlags and
 * StatusBarCover. applyPolicy requires the local_adb_authorized preference. It then writes the
 * string "null" into launcherPackage as an in-progress marker and submits a RefreshTask tagged
 * with a new generation number. While that string sits in either package reference, further calls
 * return early.
 */
package app.boot

import android.content.Context
import android.os.SystemClock
import android.util.Log
import app.apps.RefreshTask
import app.launcher.nav.DeviceFeatureFlags
import app.localmusic.LauncherTask
import app.log.Logger
import app.statusbar.StatusBarCover
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference

object SystemBarPolicy {

    /**
     * The executor has a single thread, so queued refreshes run one after another in submission
     * order.
     */
    @JvmField
    val executor: ExecutorService = Executors.newSingleThreadExecutor(BootThreadFactory(4))
    @JvmField
    val pendingRequest = AtomicReference<String?>(null)
    @JvmField
    val topPackage = AtomicReference<String?>(null)
    @JvmField
    val launcherPackage = AtomicReference<String?>(null)
    @JvmField
    val lastUpdateTime = AtomicLong(0L)

    @JvmField
    val generationCounter = AtomicInteger(0)
    @JvmField
    val inFlight = AtomicBoolean(false)

    @JvmStatic
    fun isPolicyEnabled(context: Context): Boolean {
        if (!LauncherSystemBars.isOemNavBarDisabled(context)) return false
        if (DeviceFeatureFlags.isExcluded(context)) return false
        return DeviceFeatureFlags.enabled
    }

    /**
     * This is not the negation of isPolicyEnabled. It ignores DeviceFeatureFlags.enabled and
     * returns true when the OEM nav bar is disabled and the device is not excluded.
     */
    @JvmStatic
    fun isPolicyDisabled(context: Context): Boolean {
        if (!LauncherSystemBars.isOemNavBarDisabled(context)) return false
        return !DeviceFeatureFlags.isExcluded(context)
    }

    @JvmStatic
    fun isPolicyActive(context: Context): Boolean {
        val flags = DeviceFeatureFlags.flags
        if (!DeviceFeatureFlags.enabled) return false
        return StatusBarCover.isActive(context)
    }

    @JvmStatic
    fun applyPolicy(context: Context) {

        if (!context.getSharedPreferences("launcher_prefs", Context.MODE_PRIVATE).getBoolean("local_adb_authorized", false)) {
            Log.i("SystemBarPolicy", "skip policy_control: local ADB not authorized")
            if (inFlight.compareAndSet(false, true)) {
                val logger = Logger.instance
            }
            return
        }
        val topPkg = topPackage.get()
        val launcherPkg = launcherPackage.get()
        if (topPkg == "null" || launcherPkg == "null") return
        // A null pendingRequest also differs from the string "null". The block is therefore
        // skipped only when pendingRequest holds that string and neither package is set.
        if (topPkg != null || launcherPkg != null || pendingRequest.get() != "null") {

            // While AdbStateNotifier is busy, the work is posted there as a LauncherTask instead,
            // and the marker is not set.
            if (AdbStateNotifier.busy.get()) {
                AdbStateNotifier.post(LauncherTask(context, 26))
                return
            }


            launcherPackage.set("null")
            // Each enqueue takes a generation higher than any before it and hands it to the
            // RefreshTask.
            val generation = generationCounter.incrementAndGet()
            try {
                executor.execute(RefreshTask(generation, context, 9))
            } catch (e: Throwable) {
                // Clear the in-progress marker unless another value has replaced it meanwhile
                while (!launcherPackage.compareAndSet("null", null) && launcherPackage.get() === "null") {
                }
                Log.w("SystemBarPolicy", "policy_control enqueue failed", e)
                val logger = Logger.instance
            }
        }
    }

    @JvmStatic
    fun applyPolicyForApp(context: Context) {
        val applicationContext = context.applicationContext
        applyPolicy(applicationContext)
    }

    @JvmStatic
    fun clearStalePending() {
        // A pending request is kept while a top package is known, or for 1200 ms after the last
        // update. For example, last 10000 and now 10800 give 800, so the request stays. A last of
        // 0 means no update yet, so the request is cleared at once.
        if (topPackage.get() != null) return
        val last = lastUpdateTime.get()
        if (last > 0L && SystemClock.elapsedRealtime() - last < 1200L) return
        pendingRequest.set(null)
    }

    @JvmStatic
    fun apply(context: Context) = applyPolicy(context)

    /** The policy's light-status flag hides the navigation bar. */
    @JvmStatic
    fun hidesNavigationBar(context: Context): Boolean = isPolicyEnabled(context)

    /** The desktop hides the status-bar group (status bar and its cover). */
    @JvmStatic
    fun hasSystemBarGroup(context: Context): Boolean = hidesStatusBar(context)

    /** The desktop hides the OEM navigation bar. */
    @JvmStatic
    fun hasOemSystemBar(context: Context): Boolean = hidesNavigationBar(context)

    /** The policy's light-nav flag hides the status bar. */
    @JvmStatic
    fun hidesStatusBar(context: Context): Boolean = isPolicyActive(context)

    @JvmStatic
    fun applyBarFlags(window: android.view.Window, lightStatus: Boolean, lightNav: Boolean) =
        LauncherSystemBars.applyBarFlags(window, lightStatus, lightNav)

    /** The status-bar cover follows the policy again. */
    @JvmStatic
    fun reapplyCover(context: Context) = StatusBarCover.applyPolicy(context.applicationContext)
}
