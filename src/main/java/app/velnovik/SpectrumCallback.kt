/*
 * Implements Dispatcher with two behaviors selected by kind, and the untyped arguments are cast
 * per kind. Kind 0 receives spectrum frames for a NavBarSpectrumController. Any other kind adds an
 * ActionItem to a set or removes it when a check box changes.
 */
package app.velnovik

import android.os.SystemClock
import app.callback.Dispatcher
import app.solvivia.ActionGroup
import app.solvivia.ActionItem
import kotlin.jvm.internal.Ref

internal class SpectrumCallback(
    private val owner: Any,
    private val kind: Int,
    private val target: Any
) : Dispatcher {
    override fun dispatch(first: Any?, second: Any?, third: Any?) {
        when (kind) {
            0 -> {
                val peak         = (first  as Number).toFloat()
                val revLevel = (second as Number).toFloat()
                third  as Boolean
                val ctrl = (owner as NavBarSpectrumController)
                // Drops the frame when it comes from a capture that is no longer current, or while
                // the controller is destroyed, stopped, unwanted, on vehicle media or paused by
                // scheduleAttach.
                if (ctrl.capture !== (target as Ref.ObjectRef<*>).element || ctrl.destroyed || ctrl.stopped || !ctrl.wanted
                    || ctrl.isVehicleMedia || ctrl.attachRequested) return
                val now = SystemClock.uptimeMillis()
                // Loud frames refresh lastAttempt, and a quiet frame is still drawn within 450 ms
                // of the last loud one. For example, with a loud frame at 1000, a quiet frame at
                // 1300 is drawn and one at 1500 clears the strips; lastAttempt 0 always clears.
                when {
                    peak >= 0.04f                 -> { ctrl.lastAttempt = now;  (NavBarSpectrumController.applyStripLevel(ctrl, revLevel) )}
                    revLevel >= 0.03f   -> { ctrl.lastAttempt = now;  (NavBarSpectrumController.applyStripLevel(ctrl, revLevel) )}
                    else -> {
                        val last = ctrl.lastAttempt
                        if (last != 0L && now - last < 450L) (NavBarSpectrumController.applyStripLevel(ctrl, revLevel) )
                        else ctrl.clearStrips()
                    }
                }
                Unit
            }

            else -> {
                val position     = (first  as Number).toInt()
                val index1 = (second as Number).toInt()
                val checked = third as Boolean
                // An out-of-range position or item index, or a null item list, ends the call
                // without changing the set.
                val group      = (owner as List<*>).getOrNull(position) as ActionGroup? ?: return
                val item = (group.items?.getOrNull(index1) as ActionItem? ?: return)
                val target = target as MutableSet<ActionItem>
                if (checked) target.add(item) else target.remove(item)
            }
        }
    }
}
