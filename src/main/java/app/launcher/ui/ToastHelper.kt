/*
 * Shows launcher toasts as a custom PopupWindow, driven from a main-looper handler. Every
 * string-resource overload localizes the resource through AppContextHolder and then calls
 * show(context, message, long), which picks a duration and posts a ShowToastTask. Dismiss cancels
 * any pending dismiss callback, closes the current popup and increments dismissCount. The popup,
 * the pending callback and the counter are shared mutable state in this singleton.
 */
package app.launcher.ui

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.PopupWindow
import app.boot.AppContextHolder
import app.rentalor.TaskRunnable
import com.fenvevia.qiangu.launcher.R

object ToastHelper {
    var pendingDismiss: TaskRunnable? = null
    var popup: PopupWindow? = null
    val handler = Handler(Looper.getMainLooper())
    var dismissCount = 0

    /** Confirmation shown once the debug-log console command is on the clipboard. */
    val MSG_COPIED_DEBUG_LOG: Int get() = R.string.toast_debug_log_copied

    /** Dismiss the current popup and cancel any pending dismiss callback. */
    fun dismiss() {
        pendingDismiss?.let { handler.removeCallbacks(it) }
        pendingDismiss = null
        dismissCount += 1
        // Errors from closing the popup are swallowed, and the reference is cleared either way.
        try { popup?.dismiss() } catch (ignored: Throwable) {}
        popup = null
    }

    /** String resource variant of [show]. */
    fun showResource(context: Context, long: Boolean, message: Int) {
        show(context, AppContextHolder.localize(context).getString(message), long)
    }

    /**
     * These overloads only forward to showResource. The long flag alone picks the duration,
     * showResourceShort included.
     */
    fun showRes(context: Context, long: Boolean, resId: Int) = showResource(context, long, resId)

    fun show(context: Context, long: Boolean, resId: Int) = showResource(context, long, resId)

    fun showToast(context: Context, long: Boolean, resId: Int) = showResource(context, long, resId)

    fun showResourceShort(context: Context, long: Boolean, resId: Int) = showResource(context, long, resId)

    /** Show a custom-styled popup toast on the main thread; long = 3500 ms, short = 2200 ms. */
    fun show(context: Context, message: CharSequence, long: Boolean) {
        // The application context is posted instead of the caller's, so the queued task does not
        // hold on to a possibly short-lived activity context.
        val appCtx = context.applicationContext
        val duration = if (long) 3500L else 2200L
        handler.post(ShowToastTask(appCtx, message, long, duration))
    }

    fun showText(context: Context, message: CharSequence, long: Boolean) = show(context, message, long)

    fun showToastText(context: Context, message: CharSequence, long: Boolean) = show(context, message, long)
}

typealias ToastUtils = ToastHelper

typealias AppToast = ToastHelper

typealias ActivityHelper = ToastHelper
