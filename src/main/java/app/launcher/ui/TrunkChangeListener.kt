/*
 * Service listener that reacts only to trunkChanged notifications, and only while the owner is
 * enabled. It passes the on flag to a DeferredAction run on the UI thread.
 */
package app.launcher.ui

import android.view.View
import com.fenvevia.qiangu.launcher.ac.AcCoreServiceClient
import org.json.JSONObject

class TrunkChangeListener(
    private val owner: TrunkPanelController,
    private val view: View
) : AcCoreServiceClient.Listener {
    override fun onNotification(event: String, arguments: JSONObject?) {
        if (!owner.enabled) {
            return
        }
        if (event != "trunkChanged") {
            return
        }
        if (arguments != null) {
            // A missing on key reads as false through optBoolean.
            owner.activity.runOnUiThread { DeferredAction(owner, arguments.optBoolean("on"), view).invoke() }
        }
    }

    override fun onConnectionChanged(connected: Boolean) = Unit
}
