/*
 * Zero-argument action bound to a panel controller, a view and a HubType. Mode 0 shows the page
 * without scrolling and rebinds switches when the item is visible. Any other mode shows the page
 * again only while the activity is alive and the dialog is still showing.
 */
package app.launcher.ui

import android.view.View
import kotlin.jvm.internal.Lambda

class ThemeApplyAction(
    val owner: DeskPanelController,
    val view: View,
    val theme: HubType,
    val mode: Int,
) : Lambda<Unit>(0), () -> Unit {

    override fun invoke(): Unit = when (mode) {
        0 -> {
            owner.showPage(view, theme, currentThemeItem = theme == HubType.Theme, scroll = false)
            if (owner.isItemVisible(theme)) {
                owner.bindSwitches(view, theme == HubType.Theme)
            }
            Unit
        }
        else -> {
            if (owner.activity.isAlive() && owner.isDialogShowing()) {
                owner.showPage(view, theme, currentThemeItem = theme == HubType.Theme, scroll = false)
            }
            Unit
        }
    }
}
