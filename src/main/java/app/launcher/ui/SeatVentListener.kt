/*
 * Turns seat-vent change notifications from the AC service client into level updates on the
 * matching panel tile, posted to the main handler. An event is dropped unless the panel is bound,
 * the event names a side, that side awaits a level, a level is present and a tile exists.
 */
package app.launcher.ui

import android.view.View
import com.fenvevia.qiangu.launcher.ac.AcCoreServiceClient
import com.fenvevia.qiangu.launcher.setting.SeatVentSide
import org.json.JSONObject

class SeatVentListener(
    private val state: SeatVentPanel,
    private val view: View,
) : AcCoreServiceClient.Listener {

    override fun onConnectionChanged(connected: Boolean) = Unit

    override fun onNotification(event: String, json: JSONObject?) {
        if (!state.isBound) return
        val side = when (event) {
            "leftSeatVentChanged" -> SeatVentSide.LEFT
            "rightSeatVentChanged" -> SeatVentSide.RIGHT
            else -> return
        }
        if (state.pendingLevels[side] != true) return
        // optInt returns Int.MIN_VALUE when "level" can't be read as an integer, so such values
        // still reach onLevelReceived.
        val level = if (json != null && json.has("level")) json.optInt("level", Int.MIN_VALUE) else return
        val tile = state.getSeatSlots().firstOrNull { it.side == side } ?: return
        // The tile is synced later through the main handler, not inside this callback.
        state.activity.mainHandler.post { state.onLevelReceived(tile, level) }
    }
}
