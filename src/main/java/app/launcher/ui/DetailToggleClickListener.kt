/*
 * Click listener whose kind picks one clock setting on the owner. Kinds 0 and 1 turn right
 * alignment off or on. Kind 2 turns 24-hour on, and any other kind turns it off.
 */
package app.launcher.ui

import android.view.View

class DetailToggleClickListener(
    private val owner: DeskPanelController,
    private val detail: View,
    private val root: View,
    private val kind: Int
) : View.OnClickListener {
    override fun onClick(v: View) {
        when (kind) {
            0 -> owner.setClockAlignRight(detail, root, false)
            1 -> owner.setClockAlignRight(detail, root, true)
            2 -> owner.setClock24Hour(detail, root, true)
            else -> owner.setClock24Hour(detail, root, false)
        }
    }
}
