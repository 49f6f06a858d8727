/*
 * Forwards a dialog button press to HubSettingsPanel.onHotkeySelected, passing the steering-wheel
 * key and action captured when the dialog was built. The button index is ignored, and the dialog
 * itself travels in a shared mutable holder.
 */
package app.launcher.ui

import android.content.DialogInterface
import android.view.View
import app.steeringwheel.SteeringWheelAction
import app.steeringwheel.SteeringWheelKey
import kotlin.jvm.internal.Ref

class DialogConfirmListener(
    private val panel: HubSettingsPanel,
    private val key: SteeringWheelKey,
    private val action: SteeringWheelAction,
    private val root: View,
    private val dialog: Ref.ObjectRef<AppDialog>
) : DialogInterface.OnClickListener {

    override fun onClick(dialogInterface: DialogInterface, which: Int) {
        HubSettingsPanel.onHotkeySelected(panel, key, action, root, dialog)
    }
}
