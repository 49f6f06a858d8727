package app.pip

import android.view.View
import android.view.ViewGroup

/**
 * A card or hub view moved into the PiP dock, with what [DockManager.restoreViews] needs to put
 * it back: its original parent [group], a copy of its layout [params] and its [visibility].
 */
class DockItemHolder(
    val view: View,
    val group: ViewGroup,
    val params: ViewGroup.LayoutParams,
    val visibility: Int,
    val isCard: Boolean,
)
