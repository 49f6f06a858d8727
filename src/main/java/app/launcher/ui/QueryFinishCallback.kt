package app.launcher.ui

import android.view.View
import kotlin.jvm.internal.Ref

/**
 * The answer to a manual order query has come: the query may run again. Kind 13 is the pay QR
 * dialog, whose query button is enabled again while the dialog is still open.
 */
class QueryFinishCallback(
    private val busy: Ref.BooleanRef,
    private val session: ActiveSession,
    private val dialogView: View,
    private val kind: Int,
) : (Boolean) -> Unit {

    override fun invoke(paid: Boolean) {
        when (kind) {
            13 -> {
                busy.element = false
                if (!paid && session.isOpen()) {
                    HubSettingsPanel.findQueryButton(dialogView)?.isEnabled = true
                }
            }
        }
    }
}
