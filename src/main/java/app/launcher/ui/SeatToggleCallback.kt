/*
 * Handles the on/off result for one seat slot, with mode picking heat or vent types. It first
 * re-enables the slot. It then goes on only while core commands are connected, the controller is
 * bound and a pending flag is set for that side. In that case it records onValue or offValue as
 * the side's current level and redraws the slot, and turning off also shows a toast. Both branches
 * run the same steps, and invoke always returns Unit.
 */
package app.launcher.ui

import android.view.View
import com.fenvevia.qiangu.launcher.setting.SeatHeatSide
import com.fenvevia.qiangu.launcher.setting.SeatVentSide

// mode 0 handles a seat heat slot, any other mode a seat vent slot.
class SeatToggleCallback(
    val receiver: Any,
    view: View,
    val holder: Any,
    val side: Enum<*>,
    val onValue: Int,
    val offValue: Int,
    val mode: Int
) : (Any?) -> Any {
    override fun invoke(on: Any?): Any {
    when (mode) {
        0 -> { val on = on as Boolean
        val holder   = holder   as SeatHeatItem
                val controller = receiver as SeatHeatController
                val side = side as SeatHeatSide
                // The slot is enabled before the checks, so it takes input again even when the
                // result is dropped.
                controller.setSlotEnabled(holder, true)
                val act = controller.activity
                if (!CoreCommands.isConnected() || !controller.isBound) return Unit
                // A side with no entry reads as null and is treated as not pending.
                if (controller.pendingLevels[side] != true) return Unit
                // For example, with onValue 2 and offValue 0, true stores and draws 2 and false
                // stores and draws 0.
                if (on) {
                    controller.currentLevels[side] = onValue
                    controller.refreshSlotView(holder, onValue)
                } else {
                    controller.currentLevels[side] = offValue
                    controller.refreshSlotView(holder, offValue)
                    ToastHelper.showResource(act, false, 2131820753)
                    }
                }
        else -> { val on = on as Boolean
        val holder   = holder   as TileRefs
                val panel = receiver as SeatVentPanel
                val side = side as SeatVentSide
                // As in the heat branch, the vent slot is re-enabled before the connection,
                // binding and pending checks.
                panel.setSlotEnabled(holder, true)
                val act = panel.activity
                if (!CoreCommands.isConnected() || !panel.isBound) return Unit
                if (panel.pendingLevels[side] != true) return Unit
                if (on) {
                    panel.currentLevels[side] = onValue
                    panel.refreshSlotView(holder, onValue)
                } else {
                    panel.currentLevels[side] = offValue
                    panel.refreshSlotView(holder, offValue)
                    ToastHelper.showResource(act, false, 2131820753)
                }
            } }
        return Unit
    }
}
