package app.boot

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import app.statusbar.StatusBarCover
import java.util.concurrent.atomic.AtomicBoolean
import app.savedstate.ThemeState as NightMode

/**
 * Theme mode 100: the desktop follows the headlight. The headlight state reaches it through
 * [applyState] (from the vehicle light events), is kept as the proxy flag
 * "headlight_theme_proxy_on", and turns into the night mode like [ThemeSystem] and [ThemeSchedule]
 * do for their modes.
 */
object ThemeState {

    val mainHandler = Handler(Looper.getMainLooper())

    /** True once headlight-follow is enabled and the first state may be applied. */
    val ready = AtomicBoolean(false)

    /** Latest headlight state; false until the first one arrives. */
    @Volatile var headlightOn = false

    /** True while live headlight states arrive, so the proxy flag is current. */
    @Volatile var headlightProxyActive = false

    /** Id of the newest state request; tasks carrying an older id do nothing. */
    @Volatile var requestId = 0

    /** Id a queued state task must still match when it runs. */
    @Volatile var targetId = 0

    @Volatile var appContext: Context? = null

    private fun themeMode(ctx: Context): Int =
        ctx.getSharedPreferences("launcher_prefs", Context.MODE_PRIVATE).getInt("theme_mode", -1)

    fun setEnabled(ctx: Context, enabled: Boolean) {
        appContext = ctx.applicationContext
        if (themeMode(ctx) != 100) {
            ready.set(false)
            headlightProxyActive = false
            return
        }
        ready.set(true)
        if (enabled) apply(ctx)
    }

    /** Re-reads the theme mode and applies the stored headlight state. */
    fun refresh(ctx: Context) {
        setEnabled(ctx, true)
    }

    /** Applies the last known headlight state again (e.g. after the instrument restarts). */
    fun apply(ctx: Context) {
        val prefs = ctx.getSharedPreferences("launcher_prefs", Context.MODE_PRIVATE)
        val on = if (headlightProxyActive) headlightOn else prefs.getBoolean("headlight_theme_proxy_on", false)
        applyState(ctx, on)
    }

    /** Records a headlight state ([on] null keeps the last one) and applies it in mode 100. */
    fun applyState(ctx: Context, on: Boolean?) {
        val appCtx = ctx.applicationContext
        val prefs = appCtx.getSharedPreferences("launcher_prefs", Context.MODE_PRIVATE)
        if (on != null) {
            headlightOn = on
            headlightProxyActive = true
            if (prefs.getBoolean("headlight_theme_proxy_on", !on) != on) {
                prefs.edit().putBoolean("headlight_theme_proxy_on", on).apply()
            }
        }
        if (themeMode(appCtx) != 100) return
        val night = headlightOn
        val targetMode = if (night) 2 else 1
        Log.i("ThemeState", "apply headlight night=$night")
        if (NightMode.mode != targetMode) NightMode.setMode(targetMode)
        LauncherHelper.syncDesktopNightMode(appCtx)
        ThemeCarScreen.applyCarScreenMode(appCtx, night)
        LauncherHelper.refreshState()
        StatusBarCover.scheduleRebuild(appCtx)
    }
}
