package app.launcher.ui

import android.view.View
import app.apps.PayCreateResult
import app.apps.PayPackage
import kotlin.jvm.internal.Ref

/**
 * The answer to a manual query of an order whose QR code has expired. A paid order was already
 * handled by [DeskPanelController.pollResultCache]; an unpaid one cannot be paid any more, so its
 * QR dialog closes and a new order for the same package and pay type is asked for.
 */
class ExpiredOrderCallback(
    private val manualQueryBusy: Ref.BooleanRef,
    private val session: ActiveSession,
    private val panel: HubSettingsPanel,
    private val railView: View,
    private val pkg: PayPackage,
    private val order: PayCreateResult,
    private val dialogView: View,
) : (Boolean) -> Unit {

    override fun invoke(paid: Boolean) {
        manualQueryBusy.element = false
        if (paid) return
        if (!session.isOpen()) return
        HubSettingsPanel.findQueryButton(dialogView)?.isEnabled = true
        session.dismiss()
        if (panel.activity.isAlive()) panel.createPayOrder(railView, pkg, order.payType)
    }
}
