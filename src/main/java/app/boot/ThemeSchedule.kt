/*
 * Switches the theme between target mode 2 at night and 1 in the day, by time of day, and only
 * while the stored theme_mode is 101. setEnabled registers or removes a clock and screen-on
 * receiver; scheduleNextSwitch keeps exactly one delayed main-thread task armed for the next
 * boundary. applySchedule decides night, rearms the timer, and then applies the theme either
 * directly or through ThemeApplyRunnable. The shared lastNight and pendingRefresh fields record
 * what was last applied, so onResume and applySchedule can skip repeat work.
 */
package app.boot

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import app.music.MultiEventReceiver
import app.dispatch.MathUtils
import app.savedstate.ThemeState
import app.statusbar.StatusBarCover
import java.util.Calendar
import java.util.concurrent.atomic.AtomicBoolean

/** 时间定时切换。 */
@SuppressLint("StaticFieldLeak")
object ThemeSchedule {

    val handler: Handler = Handler(Looper.getMainLooper())
    /**
     * True while the receiver is considered registered. compareAndSet makes registering and
     * unregistering each happen once, even across repeated calls.
     */
    val registered: AtomicBoolean = AtomicBoolean(false)
    @Volatile var appContext: Context? = null
    @Volatile var lastNight: Boolean? = null
    @Volatile var pendingRefresh: Boolean = false
    /**
     * Holds the single pending timer task so it can be removed before rearming or on disable. It
     * is not volatile, and the code only touches it from main-thread callers.
     */
    var scheduledTask: LauncherStartupRunnable? = null
    val clockReceiver: MultiEventReceiver = MultiEventReceiver(9)

    fun setEnabled(ctx: Context, enabled: Boolean) {
        appContext = ctx.applicationContext
        val mode = ctx.getSharedPreferences(
            "launcher_prefs", Context.MODE_PRIVATE
        ).getInt("theme_mode", -1)
        if (mode != 101) {
            // Only the call that flips the flag from true to false cancels the timer and
            // unregisters. Exceptions from unregisterReceiver are swallowed.
            if (this.registered.compareAndSet(true, false)) {
                val task = scheduledTask
                if (task != null) handler.removeCallbacks(task)
                scheduledTask = null
                val appCtxValue = appContext
                if (appCtxValue != null) {
                    try { appCtxValue.unregisterReceiver(clockReceiver) } catch (_: Throwable) { }
                }
                Log.i("ThemeSchedule", "按时段已关闭")
            }
            // Resetting lastNight to null makes it unequal to any Boolean, so the next enable or
            // resume applies the theme at least once.
            lastNight = null
            pendingRefresh = false
            return
        }

        if (this.registered.compareAndSet(false, true)) {
            // Without a context the flag is put back to false, so a later call can try registering
            // again.
            val fallback = appContext ?: run {
                this.registered.set(false)
                null
            }
            if (fallback != null) {
                val installed = runCatching {
                    val filter = IntentFilter().apply {
                        addAction(Intent.ACTION_TIME_CHANGED)
                        addAction(Intent.ACTION_TIMEZONE_CHANGED)
                        addAction(Intent.ACTION_DATE_CHANGED)
                        addAction(Intent.ACTION_SCREEN_ON)
                    }
                    // From API 33 the receiver is registered as not exported; older versions take
                    // no flag.
                    if (Build.VERSION.SDK_INT >= 33) {
                        fallback.registerReceiver(clockReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
                    } else {
                        @Suppress("UnspecifiedRegisterReceiverFlag") fallback.registerReceiver(clockReceiver, filter)
                    }
                }
                // A failed registration resets the flag, so the next setEnabled tries again.
                installed.exceptionOrNull()?.let {
                    this.registered.set(false)
                    Log.w("ThemeSchedule", "register clock receiver", it)
                }
                if (this.registered.get()) Log.i("ThemeSchedule", "按时段已开启")
            }
        }

        val appCtx = ctx.applicationContext
        // Enabling applies the schedule now. Disabling only records the current period and arms
        // the timer, without changing the theme.
        if (enabled) applySchedule(appCtx, "start") else {
            lastNight = LanguageManager.isScheduledDarkTime(appCtx)
            pendingRefresh = false
            scheduleNextSwitch(appCtx)
        }
    }

    fun onResume(ctx: Context) {
        val mode = ctx.getSharedPreferences(
            "launcher_prefs", Context.MODE_PRIVATE
        ).getInt("theme_mode", -1)
        if (mode != 101) return
        val appCtx = ctx.applicationContext
        val night = LanguageManager.isScheduledDarkTime(appCtx)
        // Reapplies when an earlier apply was deferred, or when the period has changed since
        // lastNight was recorded.
        if (pendingRefresh || lastNight != night) applySchedule(appCtx, "resume")
    }

    fun scheduleNextSwitch(ctx: Context) {
        scheduledTask?.let { handler.removeCallbacks(it) }
        scheduledTask = null

        // Values are minutes of the day: 1080 is 18:00 and 420 is 07:00.
        val defaultDark = 1080
        val defaultLight = 420
        var darkMin = LanguageManager.getPrefs(ctx).getInt("theme_schedule_dark_min", defaultDark)
        if (darkMin !in 0 until 1440) darkMin = defaultDark
        var lightMin = LanguageManager.getPrefs(ctx).getInt("theme_schedule_light_min", defaultLight)
        if (lightMin !in 0 until 1440) lightMin = defaultLight
        // Two equal boundaries would leave no switch, so both fall back to the defaults.
        if (darkMin == lightMin) {
            darkMin = defaultDark
            lightMin = defaultLight
        }

        val now = Calendar.getInstance()
        val nowMin = MathUtils.clamp(now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE), 0, 1439)
        // Time already elapsed within the current minute. It is subtracted so that the wake-up
        // lands on the minute boundary.
        val deltaMs = (now.get(Calendar.SECOND) * 1000L + now.get(Calendar.MILLISECOND)).toLong()
        // Example: at 19:30, nowMin is 1170 and neither 1080 nor 420 is later, so nextMin falls
        // back to 420. The delta is 420 - 1170 + 1440 = 690 minutes.
        val nextCandidates = listOf(darkMin, lightMin).filter { it > nowMin }
        val nextMin = nextCandidates.minOrNull() ?: listOf(darkMin, lightMin).min()
        val nextDelta = if (nextMin - nowMin <= 0) nextMin - nowMin + 1440 else nextMin - nowMin
        // Clamped at zero, then 1.2 s is added so the task fires just after the boundary rather
        // than on it.
        val delayMs = MathUtils.atLeast(nextDelta * 60_000L - deltaMs, 0L) + 1_200L

        val task = LauncherStartupRunnable(ctx, 1)
        scheduledTask = task
        handler.postDelayed(task, delayMs)
    }

    fun applySchedule(ctx: Context, cause: String) {
        val themeMode = ctx.getSharedPreferences(
            "launcher_prefs", Context.MODE_PRIVATE
        ).getInt("theme_mode", -1)
        if (themeMode != 101) return
        val night = LanguageManager.isScheduledDarkTime(ctx)
        val targetMode = if (night) 2 else 1
        // The timer is rearmed before the skip check, so it stays armed even when nothing is
        // applied.
        scheduleNextSwitch(ctx)
        if (shouldSkipWhenUnchanged(ctx, targetMode, night)) return

        Log.i("ThemeSchedule", "apply schedule night=$night reason=$cause")
        val activity = LauncherHelper.mainActivityRef?.get()?.takeIf { !it.isFinishing && !it.isDestroyed }
        // With no usable activity the theme is applied directly, and pendingRefresh stays true so
        // the next onResume completes it.
        if (activity == null || !activity.isReady()) {
            if (ThemeState.mode != targetMode) ThemeState.setMode(targetMode)
            LauncherHelper.syncDesktopNightMode(ctx)
            val carScreenUri = ThemeCarScreen.globalSettingsUri
            ThemeCarScreen.applyCarScreenMode(ctx, night)
            pendingRefresh = true
            LauncherHelper.refreshState()
            StatusBarCover.scheduleRebuild(ctx)
        } else {
            activity.runOnUiThread(ThemeApplyRunnable(targetMode, 0, ctx, activity, night))
        }
    }

    private fun shouldSkipWhenUnchanged(
        ctx: Context, targetMode: Int, night: Boolean
    ): Boolean {
        // When nothing is pending and the period has not changed, the theme state, desktop night
        // mode and car screen are still set again, but logging and the full refresh are skipped.
        if (pendingRefresh || lastNight != night) return false
        if (ThemeState.mode != targetMode) ThemeState.setMode(targetMode)
        LauncherHelper.syncDesktopNightMode(ctx)
        val carScreenUri = ThemeCarScreen.globalSettingsUri
        ThemeCarScreen.applyCarScreenMode(ctx, night)
        return true
    }
}
