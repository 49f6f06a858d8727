/*
 * Reports a count to the user as a toast while the panel's activity is still active, then
 * refreshes the panel's lyric cache unless the count is negative.
 */
package app.launcher.ui

import android.app.Activity
import android.view.View
import app.boot.ConfigLoader

class RailUpdateTask(
    val owner: HubSettingsPanel,
    val count: Int,
    val view: View,
    val mode: Int
) : Runnable {

    override fun run() {
        when (mode) {
            // Mode 0 (apply the stored rail layout) is left out: nothing constructs it and its UI task exists nowhere.
            else -> {
                val panel = owner
                val state = view
                val activity = panel.activity
                if (activity.isUiActive()) {
                    val count = this.count
                    // A negative count, a positive count and zero each pick a different string;
                    // only the positive one includes the number, such as 3.
                    val message = when {
                        count < 0 -> activity.getString(2131821899)
                        count > 0 -> activity.getString(2131821905, count)
                        else -> activity.getString(2131821904)
                    }
                    ToastHelper.show(activity, message, false)
                    if (count >= 0) {
                        panel.refreshLyricCache(state)
                    }
                }
            }
        }
    }
}
