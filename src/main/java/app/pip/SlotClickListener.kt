/*
 * Handles clicks on one slot control. Kind 0 toggles the slot, kind 1 lowers its count by one and
 * any other kind raises it, each then refreshing the given TextView. Turning a slot on first turns
 * off the slots of the other finger mode, so SINGLE is never left on alongside LEFT or RIGHT. A
 * toast appears only when that switch changes the mode that was on.
 */
package app.pip

import android.view.View
import android.widget.TextView
import app.launcher.ui.ToastHelper
import app.savedstate.HostActivity
import com.fenvevia.qiangu.launcher.R

/** 插槽拖点击: kind 0=单双指切换, 1=-, 2=+. */
class SlotClickListener(
    val activity: HostActivity,
    val slot: Slot,
    val view: TextView,
    val kind: Int,
) : View.OnClickListener {
    override fun onClick(v: View) {
        when (kind) {
            0 -> {
                // Switching an active slot off touches no other slot and shows no toast.
                if (MotionInjector.isActive(activity, slot)) {
                    MotionInjector.setActive(activity, slot, false)
                    MotionInjector.updateLabel(view, activity, slot)
                    return
                }
                // wasLoop is true only for SINGLE; any other slot counts as dual mode.
                val wasLoop = slot == Slot.SINGLE
                val oldMode = if (wasLoop) SlotMode.SINGLE else SlotMode.DUAL
                val ac = activity.applicationContext
                // savedMode is read before any change: SINGLE takes precedence, and null means no
                // slot was on.
                val savedMode: SlotMode? = when {
                    MotionInjector.isActive(ac, Slot.SINGLE) -> SlotMode.SINGLE
                    MotionInjector.isActive(ac, Slot.LEFT) || MotionInjector.isActive(ac, Slot.RIGHT) -> SlotMode.DUAL
                    else -> null
                }
                if (wasLoop) {
                    MotionInjector.setActive(activity, Slot.LEFT, false)
                    MotionInjector.setActive(activity, Slot.RIGHT, false)
                } else {
                    MotionInjector.setActive(activity, Slot.SINGLE, false)
                }
                MotionInjector.setActive(activity, slot, true)
                MotionInjector.updateLabel(view, activity, slot)
                // 仅在单/双指模式确实切换时提示
                val toastRes = when {
                    // Example: LEFT is on and SINGLE is tapped. savedMode is DUAL and oldMode is
                    // SINGLE, so the single-finger toast shows. Tapping RIGHT while LEFT is on
                    // gives DUAL twice and no toast.
                    savedMode == null || savedMode == oldMode -> null
                    slot == Slot.SINGLE -> R.string.pip_title_finger_single
                    else -> R.string.pip_title_finger_dual
                }
                toastRes?.let { ToastHelper.showResource(activity, false, it) }
            }

            1 -> {
                val cur = MotionInjector.getCount(activity, slot)
                // The count moves by exactly one with no bound check in this listener; for
                // example, 0 becomes -1 here.
                MotionInjector.setCount(activity, slot, cur - 1)
                MotionInjector.updateValue(view, activity, slot)
            }

            else -> {
                val cur = MotionInjector.getCount(activity, slot)
                MotionInjector.setCount(activity, slot, cur + 1)
                MotionInjector.updateValue(view, activity, slot)
            }
        }
    }
}
