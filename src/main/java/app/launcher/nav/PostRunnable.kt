package app.launcher.nav

import com.fenvevia.qiangu.launcher.ac.AcCoreServiceClient
import com.fenvevia.qiangu.launcher.setting.SeatHeatSide
import com.fenvevia.qiangu.launcher.setting.SeatVentSide
import org.json.JSONObject

/**
 * The nav-bar seat buttons' core listener: a seat level change is shown on its button, and a
 * reconnect reads all levels again. Core callbacks are moved to the main thread first.
 */
class PostRunnable(private val owner: SeatBarController) : AcCoreServiceClient.Listener {

    override fun onConnectionChanged(connected: Boolean) {
        if (connected) owner.mainHandler.post { owner.scheduleRefresh() }
    }

    override fun onNotification(event: String, data: JSONObject?) {
        // An event without a "level" changes nothing.
        val level = if (data != null && data.has("level")) data.optInt("level", Int.MIN_VALUE) else return
        SeatVentSide.values().firstOrNull { it.changeEvent == event }?.let { side ->
            owner.mainHandler.post { owner.setVentLevel(side, level) }
            return
        }
        SeatHeatSide.values().firstOrNull { it.changeEvent == event }?.let { side ->
            owner.mainHandler.post { owner.setHeatLevel(side, level) }
        }
    }
}
