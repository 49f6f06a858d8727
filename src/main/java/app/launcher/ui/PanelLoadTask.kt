/*
 * Runnable that reads trunk or gear state and hands the result to the activity through postAction,
 * tied to panelRoot. Kind 0 ensures the trunk core, then posts the current gear as
 * TrunkOperationAction kind 0. Kind 1 does the same without the core step. Other kinds act only
 * while the controller is enabled: they ensure the core, read the open state and post SwitchTask
 * 19.
 */
package app.launcher.ui

import android.view.View
import app.launcher.task.SwitchTask
import com.fenvevia.qiangu.launcher.rentadex.TrunkRepository
import com.fenvevia.qiangu.launcher.gearbox.GearboxRepository

class PanelLoadTask(
    private val owner: TrunkPanelController,
    private val panelRoot: View,
    private val kind: Int
) : Runnable {
    override fun run() {
        when (kind) {
            0 -> {
                TrunkRepository.ensureCore(owner.activity.applicationContext)
                val currentGear = GearboxRepository.readCurrentGear(owner.activity.applicationContext)
                owner.activity.postAction(TrunkOperationAction(owner, currentGear, panelRoot, 0) as Runnable)
            }
            1 -> {
                val currentGear = GearboxRepository.readCurrentGear(owner.activity.applicationContext)
                owner.activity.postAction(TrunkOperationAction(owner, currentGear, panelRoot, 1) as Runnable)
            }
            else -> {
                if (owner.enabled) {
                    TrunkRepository.ensureCore(owner.activity.applicationContext)
                    val openState = TrunkRepository.readOpen(owner.activity.applicationContext)
                    owner.activity.postAction(SwitchTask(owner, openState, panelRoot, 19))
                }
            }
        }
    }
}
