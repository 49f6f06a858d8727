package app.launcher.ui

import android.view.View
import com.fenvevia.qiangu.launcher.ac.AcCoreServiceClient
import org.json.JSONObject

/**
 * The core-service listener of a vehicle toggle tile ([ViewToggleController]): any notification
 * or change of the connection makes the tile read its state again for [panelRoot].
 */
class ActivityRef2(
    val controller: ViewToggleController,
    val panelRoot: View,
) : AcCoreServiceClient.Listener {

    override fun onConnectionChanged(connected: Boolean) {
        controller.refreshPanel(panelRoot)
    }

    override fun onNotification(event: String?, data: JSONObject?) {
        controller.refreshPanel(panelRoot)
    }
}
