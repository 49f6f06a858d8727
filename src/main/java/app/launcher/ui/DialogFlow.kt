package app.launcher.ui

import android.view.View
import app.launcher.nav.NavShortcuts
import app.savedstate.HostActivity

/**
 * A row of the nav-bar app-shortcut list (ChipClickListener kind 4): the tapped app leaves its
 * shortcut slot, the list closes and [onSelect] refreshes the bar and the chip.
 */
class DialogFlow(
    val activity: HostActivity,
    val packageName: String,
    val onSelect: () -> Any?,
    val dialogHolder: Array<AppDialog?>,
) : View.OnClickListener {

    override fun onClick(view: View) {
        for (slot in 0..3) {
            if (NavShortcuts.getShortcutPackage(activity, slot) == packageName) {
                NavShortcuts.setShortcutPackage(slot, activity, null)
            }
        }
        dialogHolder[0]?.dismiss()
        dialogHolder[0] = null
        onSelect()
    }
}
