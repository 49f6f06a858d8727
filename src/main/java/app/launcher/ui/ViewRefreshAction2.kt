/*
 * Refreshes the receive panel either through a deferred list refresh (kind 0) or by rebinding its
 * root view and clearing the waiting flags; run delegates to invoke.
 */
package app.launcher.ui

import android.view.View
import app.callback.ValueProvider
import com.fenvevia.qiangu.launcher.MainActivity
import kotlin.jvm.internal.Lambda

final class ViewRefreshAction2(
    private val owner: ReceivePanelController,
    private val kind: Int
) : Lambda<Any?>(0), ValueProvider, Runnable {

    override fun run() {
        invoke()
    }

    override fun invoke(): Any? {
        when (kind) {
            0 -> {
                owner.refreshListDeferred()
                return Unit
            }
            else -> {
                val filesCard = owner.rootProvider.invoke()
                // With no root view, both flags stay set and nothing is bound.
                if (filesCard != null) {
                    owner.awaitingResult = false
                    (owner.host as MainActivity).receiveBusy = false
                    owner.bindView(filesCard)
                }
                return Unit
            }
        }
    }
}
