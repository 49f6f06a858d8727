/*
 * Handles the manual payment-status query button of an order dialog. It shares three pieces of
 * state with the dialog through mutable holders: the active session, a busy flag and an expired
 * flag. When a session exists and no query is running, it marks the query busy, disables the query
 * button, shows a status message and starts HubSettingsPanel.pollResultCache for the order's
 * outTradeNo. The callback passed to the poll depends on whether the order has expired.
 */
package app.launcher.ui

import android.content.Context
import android.content.DialogInterface
import android.view.View
import android.widget.TextView
import app.apps.PayCreateResult
import app.apps.PayPackage
import kotlin.jvm.internal.Ref

class OrderConfirmListener(
    private val handle: Ref.ObjectRef<ActiveSession?>,
    private val manualQueryBusy: Ref.BooleanRef,
    private val orderExpired: Ref.BooleanRef,
    private val statusText: TextView?,
    private val panel: HubSettingsPanel,
    private val railView: View,
    private val order: PayCreateResult,
    private val dialogView: View,
    private val pkg: PayPackage
) : DialogInterface.OnClickListener {

    override fun onClick(dialogInterface: DialogInterface, which: Int) {
        val session = handle.element
        // Without a session, or while a query is busy, the press does nothing, so repeated presses
        // do not stack polls.
        if (session != null && !manualQueryBusy.element) {
            val expired = orderExpired.element
            val context: Context = panel.activity
            if (expired) {
                manualQueryBusy.element = true
                HubSettingsPanel.findQueryButton(dialogView)?.isEnabled = false
                statusText?.setTextColor(-14326805)
                statusText?.text = context.getString(2131822090)
                val onResult = ExpiredOrderCallback(manualQueryBusy, session, panel, railView, pkg, order, dialogView)
                panel.pollResultCache(railView, session, order.outTradeNo, statusText, true, -4959479, onResult)
            } else {
                manualQueryBusy.element = true
                HubSettingsPanel.findQueryButton(dialogView)?.isEnabled = false
                statusText?.setTextColor(-14326805)
                statusText?.text = context.getString(2131822090)
                val onResult = QueryFinishCallback(manualQueryBusy, session, dialogView, 13)
                panel.pollResultCache(railView, session, order.outTradeNo, statusText, true, -4959479, onResult)
            }
        }
    }
}
