/*
 * Callback bound to a receive panel that applies a text result in one of two ways. Kind 0 writes
 * the text into the order-number view and clears the selection. Any other kind ends the wait for a
 * result, rebinds the panel and shows a long toast.
 */
package app.launcher.ui

import android.view.View
import android.widget.TextView
import com.fenvevia.qiangu.launcher.MainActivity
import com.fenvevia.qiangu.launcher.R

class TextLoadAction(
    private val owner: ReceivePanelController,
    private val text: String?,
    private val kind: Int
) : () -> Unit {
    override fun invoke() {
        when (kind) {
            0 -> {
                val row = owner.rootProvider()
                val holder = row?.let {
                    (it.findViewById<View>(R.id.row_order) ?: it).findViewById<TextView>(R.id.tv_order_no)
                }
                AppUtils.applyText(owner.host, holder, text)
                owner.selectedIndex = -1
                owner.refreshListDeferred()
            }
            else -> {
                // Returns before any state is cleared if the root is gone.
                val root = owner.rootProvider() ?: return
                owner.awaitingResult = false
                val activity = owner.host as MainActivity
                activity.receivePending = false
                owner.setSwitchChecked(checked = false)
                owner.bindView(root)
                // A null or blank text falls back to the second string. Otherwise the text is
                // formatted into the first.
                val displayed = text?.takeIf { !it.isBlank() }?.let { activity.getString(2131820907, it) }
                    ?: activity.getString(2131820908)
                ToastHelper.show(activity, displayed, long = true)
            }
        }
    }
}
