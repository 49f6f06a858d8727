package app.localmusic

import android.widget.ListPopupWindow
import android.widget.PopupWindow
import app.launcher.ui.MusicCoverController

/**
 * A popup closed; [kind] 1: the cover card's music-source popup, which the card forgets unless a
 * newer popup has replaced it.
 */
class DismissListener(
    private val kind: Int,
    private val popup: ListPopupWindow,
    private val owner: MusicCoverController,
) : PopupWindow.OnDismissListener {
    override fun onDismiss() {
        when (kind) {
            else -> if (owner.sourcePopup === popup) owner.sourcePopup = null
        }
    }
}
