package app.boot

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.util.Log
import app.rentalor.TaskRunnable
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference

/**
 * Once per power-on, when "boot_launch_oem_desktop_enabled" is set, opens the head unit's own
 * (OEM) desktop so its components start, then brings this launcher back to the front. A round that
 * finds no OEM desktop, or does not finish in time, ends through `TaskRunnable(generation, 13)`.
 */
object DesktopWarmer {
    private const val TAG = "DesktopWarmer"
    private const val RETURN_DELAY_MS = 2500L
    private const val TIMEOUT_MS = 10_000L

    @JvmField val requestCounter = AtomicInteger(0)
    @JvmField val generation = AtomicInteger(0)
    @JvmField val done = AtomicBoolean(false)
    @JvmField val inProgress = AtomicBoolean(false)

    /** The last status of the warm-up, for the diagnostics. */
    @JvmField val holder = AtomicReference<String?>(null)

    fun isEnabled(context: Context): Boolean =
        context.applicationContext.getSharedPreferences("launcher_prefs", Context.MODE_PRIVATE)
            .getBoolean("boot_launch_oem_desktop_enabled", false)

    /** The setting changed; turning it off ends a running round. */
    fun setOemDesktopBootLaunch(context: Context, enabled: Boolean) {
        if (!enabled && inProgress.get()) {
            generation.incrementAndGet()
            inProgress.set(false)
            ComponentMonitor.refresh()
        }
        reportStatus(requestCounter.get(), context, if (enabled) "enabled" else "disabled")
    }

    fun reportStatus(request: Int, context: Context, status: String) {
        holder.set(status)
        Log.i(TAG, "request=$request status=$status")
    }

    /** The HOME activity of another package: the OEM desktop, or null without one. */
    fun findOemDesktop(context: Context): ComponentName? {
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
        return context.packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)
            .map { it.activityInfo }
            .firstOrNull { it.packageName != context.packageName }
            ?.let { ComponentName(it.packageName, it.name) }
    }

    fun prewarmDesktop(context: Context) {
        val appContext = context.applicationContext
        if (!isEnabled(appContext) || done.get() || !inProgress.compareAndSet(false, true)) return
        val gen = generation.incrementAndGet()
        val request = requestCounter.incrementAndGet()
        val handler = ComponentMonitor.handler
        val component = findOemDesktop(appContext)
        if (component == null) {
            reportStatus(request, appContext, "no-component")
            handler.post(TaskRunnable(gen, 13))
            return
        }
        val started = runCatching {
            appContext.startActivity(
                Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME).setComponent(component)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            )
        }.isSuccess
        reportStatus(request, appContext, if (started) "launched" else "launch-failed")
        if (!started) {
            handler.post(TaskRunnable(gen, 13))
            return
        }
        handler.postDelayed({
            if (gen != generation.get() || !inProgress.get()) return@postDelayed
            MainActivityLauncher.moveToFrontOrLaunch(LauncherHelper.mainActivity(), appContext, true)
            done.set(true)
            inProgress.set(false)
            // The round is over: its timeout task no longer matches.
            generation.incrementAndGet()
            reportStatus(request, appContext, "returned")
        }, RETURN_DELAY_MS)
        handler.postDelayed(TaskRunnable(gen, 13), TIMEOUT_MS)
    }
}
