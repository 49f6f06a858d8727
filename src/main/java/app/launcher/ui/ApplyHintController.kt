/*
 * Sends a command through CarControlPanel when a confirmation is requested, but only if
 * hintEnabled is set, the throttle window has passed and ReadyToastHelper reports the vehicle
 * ready. Before sending, it greys out a fixed set of host views. The command is passed a
 * SunshadeCommandCallback built from this controller, the view, the command id and the error
 * resource.
 */
package app.launcher.ui

import android.os.SystemClock
import android.view.View
import com.fenvevia.qiangu.launcher.MainActivity

class ApplyHintController(val host: MainActivity) {

    companion object {
        // Ids of the views toggled by setControlsEnabled.
        val controlIds = intArrayOf(
            2131297725, 2131297726, 2131297727, 2131297728, 2131297666, 2131297665, 2131297664,
            2131297700, 2131297699,
        )
    }

    var hintEnabled = false

    var nextAllowedTime = 0L

    /**
     * Passing true disables the views: each one found becomes unclickable at 0.4 alpha. Ids with
     * no view in the host are skipped.
     */
    fun setControlsEnabled(disabled: Boolean) {
        val enabled = !disabled
        var i = 0
        while (i < controlIds.size) {
            val v = host.findViewById<View>(controlIds[i])
            if (v != null) {
                v.isEnabled = enabled
                v.isClickable = enabled
                v.alpha = if (enabled) 1.0f else 0.4f
            }
            i++
        }
    }

    fun showConfirmation(view: View, commandId: String, errorResId: Int) {
        if (!hintEnabled) return

        val ctx = host
        if (SystemClock.uptimeMillis() < nextAllowedTime) return
        if (!ReadyToastHelper.checkVehicleReady(ctx)) return

        // For example, a call at uptime 5000 ms blocks every further call until 6200 ms, even if
        // the command fails.
        nextAllowedTime = SystemClock.uptimeMillis() + 1200L
        setControlsEnabled(true)
        CarControlPanel.sendCommand(
            ctx.applicationContext,
            commandId,
            null,
            "ok",
            SunshadeCommandCallback(this, view, commandId, errorResId),
        )
    }
}
