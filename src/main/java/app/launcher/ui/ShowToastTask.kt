package app.launcher.ui

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.Gravity
import android.view.ViewGroup
import android.widget.PopupWindow
import android.widget.TextView
import android.widget.Toast
import app.boot.LauncherHelper
import app.rentalor.TaskRunnable

/**
 * Shows one [ToastHelper] message: a rounded popup near the bottom of the desktop window, closed
 * after [duration] ms. Without a live desktop window the system toast is used instead.
 */
class ShowToastTask(
    private val context: Context,
    private val message: CharSequence,
    private val long: Boolean,
    private val duration: Long
) : Runnable {
    override fun run() {
        ToastHelper.dismiss()
        val host = LauncherHelper.mainActivityRef?.get()
        val anchor = host?.takeIf { it.isAlive() && it.hasWindowFocus() }?.window?.decorView
        if (anchor == null || anchor.windowToken == null) {
            Toast.makeText(context, message, if (long) Toast.LENGTH_LONG else Toast.LENGTH_SHORT).show()
            return
        }
        val metrics = anchor.resources.displayMetrics
        fun dp(value: Float): Int = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, metrics).toInt()
        val text = TextView(anchor.context).apply {
            this.text = message
            setTextColor(Color.WHITE)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
            gravity = Gravity.CENTER
            setPadding(dp(20f), dp(10f), dp(20f), dp(10f))
            background = GradientDrawable().apply {
                cornerRadius = dp(20f).toFloat()
                setColor(Color.argb(220, 32, 32, 32))
            }
        }
        val popup = PopupWindow(text, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, false)
        popup.isTouchable = false
        try {
            popup.showAtLocation(anchor, Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL, 0, dp(96f))
        } catch (e: RuntimeException) {
            Toast.makeText(context, message, if (long) Toast.LENGTH_LONG else Toast.LENGTH_SHORT).show()
            return
        }
        ToastHelper.popup = popup
        // The dismiss task carries the count of this show; a newer show or dismiss makes it stale.
        val task = TaskRunnable(ToastHelper.dismissCount, 1)
        ToastHelper.pendingDismiss = task
        ToastHelper.handler.postDelayed(task, duration)
    }
}
