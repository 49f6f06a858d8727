/*
 * Runs one action on a view, picked by kind: refresh custom fonts, show the soft keyboard, animate
 * the scale back to 1, set a child's text color, or mark the gearbox state refreshed. The view and
 * kind are fixed at construction, so each instance always runs the same branch whenever it is
 * posted.
 */
package app.fileimport

import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import app.boot.GearboxStateStore
import app.launcher.ui.CardAnimationHelper
import app.log.Logger

class ViewTask(val view: View, val kind: Int) : Runnable {

    override fun run() {
        when (kind) {
            0 -> {
                // A font refresh failure is caught and only logged, so the posted runnable never
                // throws.
                val result = runCatching { CustomFontManager.refreshViews(view) }
                if (result.exceptionOrNull() != null) {
                    Logger.w("ViewTask", "Font refresh failed", result.exceptionOrNull())
                }
            }
            1 -> {
                val context = view.context
                val imm = context.getSystemService("input_method") as InputMethodManager
                imm.showSoftInput(view, 0)
            }
            2 -> {
                // A detached view is not animated and keeps whatever scale it had.
                if (view.isAttachedToWindow) {
                    view.animate()
                        .scaleX(1f).scaleY(1f)
                        .setDuration(50)
                        .setInterpolator(CardAnimationHelper.interpolator)
                        .start()
                }
            }
            3 -> {
                view.findViewById<TextView>(2131296586)?.setTextColor(-1)
            }
            else -> {
                // Refresh is marked only when the store is unlocked, this exact view (by identity)
                // is still pending, and both context checks pass; in every other case nothing
                // changes.
                if (!GearboxStateStore.locked &&
                    GearboxStateStore.pendingView === view) {
                    val context = view.context
                    if (GearboxStateStore.shouldShowRefresh(context)) {
                        val context2 = view.context
                        if (GearboxStateStore.isRefreshAllowed(context2)) {
                            GearboxStateStore.setRefreshed(true)
                        }
                    }
                }
            }
        }
    }
}
