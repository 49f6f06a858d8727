/*
 * Makes the theme follow the system's dark setting whenever the stored theme_mode is anything
 * other than 1, 2, 100 or 101; the default -1 for an unset value counts as following. A receiver
 * for ACTION_CONFIGURATION_CHANGED is registered and removed under an atomic flag. applySystem
 * maps night to target mode 2 and day to 1, and either applies the theme directly or posts
 * ThemeApplyRunnable with mode 1. lastNight and pendingRefresh follow the same skip-and-retry
 * rules as ThemeSchedule, without a timer or car-screen update.
 */
package app.boot

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Resources
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import app.music.MultiEventReceiver
import app.savedstate.ThemeState
import app.statusbar.StatusBarCover
import java.util.concurrent.atomic.AtomicBoolean

/** 跟随系统深浅色。 */
@SuppressLint("StaticFieldLeak")
object ThemeSystem {

    val handler: Handler = Handler(Looper.getMainLooper())
    /**
     * compareAndSet on this flag keeps registering and unregistering to one call each, however
     * often setEnabled runs.
     */
    val registered: AtomicBoolean = AtomicBoolean(false)
    @Volatile var appContext: Context? = null
    @Volatile var lastNight: Boolean? = null
    @Volatile var pendingRefresh: Boolean = false
    val configReceiver: MultiEventReceiver = MultiEventReceiver(10)

    fun setEnabled(ctx: Context, enabled: Boolean) {
        appContext = ctx.applicationContext
        val mode = ctx.getSharedPreferences(
            "launcher_prefs", Context.MODE_PRIVATE
        ).getInt("theme_mode", -1)
        // Any of these four stored modes turns following off and clears the recorded state. Every
        // other value keeps it on.
        if (mode == 2 || mode == 1 || mode == 100 || mode == 101) {
            if (this.registered.compareAndSet(true, false)) {
                val appCtxValue = appContext
                if (appCtxValue != null) {
                    // Exceptions from unregistering are swallowed, so disabling does not fail.
                    try { appCtxValue.unregisterReceiver(configReceiver) } catch (_: Throwable) { }
                }
                Log.i("ThemeSystem", "跟随系统监听已关闭")
            }
            lastNight = null
            pendingRefresh = false
            return
        }

        if (this.registered.compareAndSet(false, true)) {
            // Without a context the flag is reset to false, so a later call can register again.
            val fallback = appContext ?: run {
                this.registered.set(false)
                null
            }
            if (fallback != null) {
                val installed = runCatching {
                    val filter = IntentFilter(Intent.ACTION_CONFIGURATION_CHANGED)
                    if (Build.VERSION.SDK_INT >= 33) {
                        fallback.registerReceiver(configReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
                    } else {
                        @Suppress("UnspecifiedRegisterReceiverFlag") fallback.registerReceiver(configReceiver, filter)
                    }
                }
                // On failure the flag goes back to false, so the next setEnabled retries the
                // registration.
                val error = installed.exceptionOrNull()
                if (error != null) {
                    this.registered.set(false)
                    Log.w("ThemeSystem", "register config receiver", error)
                } else {
                    Log.i("ThemeSystem", "跟随系统监听已开启")
                }
            }
        }

        val appCtx = ctx.applicationContext
        // Enabling applies the theme now. Disabling only records the current system state.
        if (enabled) applySystem(appCtx, "start") else {
            // This uses the same night check as applySystem, so the recorded state matches it.
            lastNight = LauncherHelper.isSystemNight(appCtx)
            pendingRefresh = false
        }
    }

    fun onResume(ctx: Context) {
        val mode = ctx.getSharedPreferences(
            "launcher_prefs", Context.MODE_PRIVATE
        ).getInt("theme_mode", -1)
        if (mode == 2 || mode == 1 || mode == 100 || mode == 101) return
        val appCtx = ctx.applicationContext
        val night = LauncherHelper.isSystemNight(appCtx)
        // Reapplies when an earlier apply was deferred, or when the system setting has changed
        // since the last record.
        if (pendingRefresh || lastNight != night) applySystem(appCtx, "resume")
    }

    fun applySystem(ctx: Context, cause: String) {
        val themeMode = ctx.getSharedPreferences(
            "launcher_prefs", Context.MODE_PRIVATE
        ).getInt("theme_mode", -1)
        // The mode is checked here as well, because applySystem can be called without going
        // through setEnabled or onResume.
        if (themeMode == 2 || themeMode == 1 || themeMode == 100 || themeMode == 101) return
        val night = LauncherHelper.isSystemNight(ctx)
        val targetMode = if (night) 2 else 1
        if (shouldSkipWhenUnchanged(ctx, targetMode, night)) return

        Log.i("ThemeSystem", "apply system night=$night reason=$cause")
        val activity = LauncherHelper.mainActivityRef?.get()?.takeIf { !it.isFinishing && !it.isDestroyed }
        // With no usable activity the theme is applied directly, and pendingRefresh is set so that
        // onResume tries again later.
        if (activity == null || !activity.isReady()) {
            if (ThemeState.mode != targetMode) ThemeState.setMode(targetMode)
            LauncherHelper.syncDesktopNightMode(ctx)
            pendingRefresh = true
            LauncherHelper.refreshState()
            StatusBarCover.scheduleRebuild(ctx)
        } else {
            activity.runOnUiThread(ThemeApplyRunnable(targetMode, 1, ctx, activity, night))
        }
    }

    private fun shouldSkipWhenUnchanged(
        ctx: Context, targetMode: Int, night: Boolean
    ): Boolean {
        // When nothing is pending and night is unchanged, only ThemeState and the desktop night
        // mode are set again before skipping.
        if (pendingRefresh || lastNight != night) return false
        if (ThemeState.mode != targetMode) ThemeState.setMode(targetMode)
        LauncherHelper.syncDesktopNightMode(ctx)
        return true
    }
}
