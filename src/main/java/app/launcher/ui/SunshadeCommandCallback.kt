/*
 * Handles the response to a sunshade command. It resets owner.nextAllowedTime to 0 and disables
 * the controls when the hint is enabled. It then reports the result only when the host is in the
 * foreground and the hint is enabled.
 */
package app.launcher.ui

import android.util.Log
import android.view.View
import com.fenvevia.qiangu.launcher.R
import app.log.Logger
import org.json.JSONObject

internal class SunshadeCommandCallback(
    private val owner: ApplyHintController,
    view: View,
    private val command: String,
    private val messageRes: Int
) : (Boolean, JSONObject?) -> Unit {

    override fun invoke(success: Boolean, resp: JSONObject?) {
        owner.nextAllowedTime = 0
        if (owner.hintEnabled) owner.setControlsEnabled(false)
        if (!owner.host.isForeground() || !owner.hintEnabled) return
        if (success) {
            Logger.d("\u684c\u9762\u8f66\u8eab($command)\u5df2\u4e0b\u53d1")
            // For setSunshadeClose, a true closedMoonRoofFirst in the response adds a toast; a
            // null response or a missing key counts as false.
            if (command == "setSunshadeClose" &&
                resp?.optBoolean("closedMoonRoofFirst", false) == true
            ) {
                ToastUtils.show(owner.host, false, R.string.toast_sunshade_close_moon_first)
            }
        } else {
            Log.w("TopHubWindowTiles", "$command failed")
            ToastUtils.show(owner.host, false, messageRes)
        }
    }
}
