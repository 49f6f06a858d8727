/*
 * Keeps one launcher-wide force-landscape flag in the "launcher_prefs" preferences, mirrored in a
 * volatile cache so reads after the first skip SharedPreferences. setForceLandscape writes both
 * the preference and the cache, then posts follow-up tasks to the main-thread handler.
 * applyOrientation and applyToWindow read the same flag and request either landscape or
 * unspecified orientation, for an activity or for a window's layout params. isRedirectNeeded
 * combines the flag with the real display size.
 */
package app.boot

import android.app.Activity
import android.content.Context
import android.content.pm.ActivityInfo
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log
import android.view.WindowManager
import androidx.core.content.edit
import app.statusbar.AttachRetryTask

/** 强制横屏：仅影响启动器窗口，不写系统旋转。 */
object ForceLandscape {

    /**
     * Bound to the main looper, so posted tasks run on the UI thread whatever thread calls the
     * setter.
     */
    val handler: Handler = Handler(Looper.getMainLooper())
    /**
     * null means the preference has not been read yet. Once set, it is returned without reading
     * preferences again, so writers must update it along with the stored value.
     */
    @Volatile var cachedForce: Boolean? = null

    fun isForceLandscape(ctx: Context): Boolean {
        cachedForce?.let { return it }
        val enabled = ctx.getSharedPreferences(
            "launcher_prefs", Context.MODE_PRIVATE
        ).getBoolean("force_landscape", false)
        cachedForce = enabled
        return enabled
    }

    fun setForceLandscape(ctx: Context, enabled: Boolean) {
        val appCtx = ctx.applicationContext
        appCtx.getSharedPreferences(
            "launcher_prefs", Context.MODE_PRIVATE
        ).edit { putBoolean("force_landscape", enabled) }
        cachedForce = enabled
        Log.i("ForceLandscape", "enabled=$enabled (software lock only, no pad rotation)")
        // Posting rather than running directly means these tasks run after this call returns, in
        // the order they were posted.
        handler.post(AttachRetryTask(26))
        handler.post(BootReadyTask(appCtx, 11))
        // The extra task is posted only when turning the lock on while the app lacks overlay
        // permission.
        if (enabled && !Settings.canDrawOverlays(appCtx)) {
            handler.post(BootReadyTask(appCtx, 12))
        }
    }

    fun applyOrientation(activity: Activity) {
        val orientation = if (isForceLandscape(activity)) {
            ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        } else {
            ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        }
        // Skips the assignment when the activity already requests this orientation.
        if (activity.requestedOrientation != orientation) {
            activity.requestedOrientation = orientation
        }
    }

    /** 按强制横屏设置窗口参数的方向 */
    fun applyToWindow(ctx: Context, layoutParams: WindowManager.LayoutParams) {
        layoutParams.screenOrientation =
            if (isForceLandscape(ctx)) ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            else ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
    }

    fun refreshOrientation(ctx: Context) {
        val appCtx = ctx.applicationContext
        // Passes the application context, so the posted task does not keep the caller's context.
        handler.post(BootReadyTask(appCtx, 10))
    }

    /** Forced landscape is on but the screen currently stands in portrait: it is applied again. */
    fun isRedirectNeeded(ctx: Context): Boolean {
        if (!isForceLandscape(ctx)) return false
        val (width, height) = LauncherSystemBars.getRealDisplaySize(ctx)
        // For example, a 1080x1920 display gives width < height, so the answer is true.
        return width < height
    }
}
