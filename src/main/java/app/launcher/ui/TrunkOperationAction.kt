/*
 * Guards a trunk operation on the panel, either behind a confirmation dialog or directly, chosen
 * by kind. Both kinds return quietly if the activity is dead or the panel disabled. They show a
 * toast when GearboxValues rejects the operation for index. Kind 0 shows a warning dialog. Any
 * other kind updates the switch at once and sends the open request, leaving TrunkOpenCallback to
 * confirm or roll back.
 */
package app.launcher.ui

import android.view.View
import app.callback.ValueProvider
import app.dock.pip.ActionClickListener
import com.fenvevia.qiangu.launcher.R
import com.fenvevia.qiangu.launcher.rentadex.TrunkRepository
import com.fenvevia.qiangu.launcher.gearbox.GearboxValues
import kotlin.jvm.internal.Lambda

final class TrunkOperationAction(
    private val owner: TrunkPanelController,
    private val index: Int,
    private val view: View,
    private val kind: Int
) : Lambda<Any?>(0), ValueProvider, Runnable {

    /**
     * run delegates to invoke, so the same action can be posted as a Runnable or called as a
     * provider.
     */
    override fun run() {
        invoke()
    }

    override fun invoke(): Any? {
        when (kind) {
            0 -> {
                if (!owner.activity.isAlive() || !owner.enabled) return Unit
                if (!GearboxValues.canOperateTrunk(index)) {
                    AppToast.show(owner.activity, false, R.string.toast_trunk_vehicle_not_ready)
                    return Unit
                }
                val activity = owner.activity
                if (!activity.isAlive()) return Unit
                val title = activity.getString(R.string.trunk_warning_title)
                val message = activity.getString(R.string.trunk_warning_message)
                val level = MessageLevel.WARNING
                val positiveText = activity.getString(R.string.trunk_warning_button)
                // Only the positive button has a listener, an ActionClickListener of kind 2; the
                // cancel button gets null.
                DialogHelper.showDialog(
                    activity, title, message, null, level, positiveText,
                    ActionClickListener(owner, 2, view), activity.getString(R.string.action_cancel),
                    null
                )
                return Unit
            }
            else -> {
                if (!owner.activity.isAlive() || !owner.enabled) return Unit
                if (!GearboxValues.canOperateTrunk(index)) {
                    AppToast.show(owner.activity, false, R.string.toast_trunk_vehicle_not_ready)
                    return Unit
                }
                // previous is captured before lastState changes, and a null state counts as false.
                // For example, with the switch off, previous is false, so a failed request makes
                // the kind 1 callback restore false.
                val previous = owner.lastState ?: false
                owner.lastState = true
                owner.setBusy(false)
                owner.updateSwitch(true)
                // The request uses the application context, and its callback runs as kind 1 with
                // previous as its flag.
                TrunkRepository.setOpenAsync(
                    owner.activity.applicationContext,
                    true,
                    TrunkOpenCallback(owner, view, previous, 1)
                )
                return Unit
            }
        }
    }
}
