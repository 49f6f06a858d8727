/*
 * Turns seat heat change notifications from the AC service into UI updates. An event for the left
 * or right seat counts only while the controller is bound and that side has a pending level. It
 * then posts a LauncherTask with the reported level for that side's first seat slot.
 */
package app.launcher.ui

import android.view.View
import app.fileimport.LauncherTask
import com.fenvevia.qiangu.launcher.ac.AcCoreServiceClient
import com.fenvevia.qiangu.launcher.setting.SeatHeatSide
import org.json.JSONObject

class SeatHeatListener(
    val owner: SeatHeatController,
    val view: View
) : AcCoreServiceClient.Listener {

    override fun onConnectionChanged(connected: Boolean) {
    }

    override fun onNotification(event: String, json: JSONObject?) {
        val controller = owner
        if (!controller.isBound) {
            return
        }

        val side: SeatHeatSide
        if (event == "leftSeatHeatChanged") {
            side = SeatHeatSide.LEFT
        } else if (event == "rightSeatHeatChanged") {
            side = SeatHeatSide.RIGHT
        } else {
            return
        }

        if (controller.pendingLevels[side] != true) {
            return
        }
        if (json == null || !json.has("level")) {
            return
        }

        // A level that is not numeric arrives as Int.MIN_VALUE rather than being dropped.
        val level = json.optInt("level", Int.MIN_VALUE)
        val seatSlot = controller.getSeatSlots().firstOrNull { it.side == side } ?: return
        controller.activity.postToUi(LauncherTask(controller, side, view, seatSlot, level, 2))
    }
}
