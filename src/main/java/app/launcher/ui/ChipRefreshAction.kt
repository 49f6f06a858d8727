package app.launcher.ui

import android.content.Context
import android.view.View
import android.widget.ImageButton
import android.widget.TextView

/**
 * Kind 1: after a spacer was added from the space-width dialog, the chip of [item] shows the new
 * count of its bar ([StatusItemBinder.updateNavCount] on the nav bar, updateStatusCount on the
 * status bar).
 */
class ChipRefreshAction(
    val kind: Int,
    val item: ItemSpec,
    val bar: BarType,
    val context: Context,
    val itemView: View,
    val key: ImageButton,
    val restore: ImageButton?,
    val text: TextView,
    val visible: Boolean,
) : () -> Unit {

    override fun invoke() {
        if (bar == BarType.NAV_BAR) {
            StatusItemBinder.updateNavCount(context, bar, visible, text, item, key, restore)
        } else {
            StatusItemBinder.updateStatusCount(context, bar, visible, text, item, key, restore)
        }
        itemView.requestLayout()
    }
}
