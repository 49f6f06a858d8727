package app.launcher.ui

import android.view.View
import app.localmusic.DispatchLambda
import com.fenvevia.qiangu.launcher.MainActivity
import com.fenvevia.qiangu.launcher.main.tophub.TopHubReorderRowLayout

/**
 * The top hub row of desktop cards. It stays up while pinned ("top_hub_pinned") and otherwise
 * slides away when dismissed; each dismiss takes a new [token], so a newer show or dismiss
 * cancels the hide still waiting for its animation.
 */
class DockCardsController(val host: MainActivity) {
    var token = 0
    var pending = false

    /** Set while the row is pinned open: a dismiss then does nothing. */
    var locked = false

    private fun row(): TopHubReorderRowLayout? =
        if (host.isReady()) host.binding().topHubRow.root else null

    /** The seat-heat tiles of the row; their left/right roles follow the drive side. */
    val primaryCards: SeatHeatController by lazy { SeatHeatController(host) }

    /** The seat-ventilation tiles of the row; their left/right roles follow the drive side. */
    val secondaryCards: SeatVentPanel by lazy { SeatVentPanel(host) }

    /** Binds the seat tiles of [hub] again, so labels and clicks match the current drive side. */
    fun bindTopHub(hub: TopHubReorderRowLayout) {
        val root = host.window.decorView
        primaryCards.updateContentDescriptions()
        primaryCards.bindClickListeners(root)
        secondaryCards.updateContentDescriptions()
        secondaryCards.bindClickListeners(root)
        hub.requestLayout()
    }

    fun isPinned(): Boolean = host.prefs().getBoolean("top_hub_pinned", false)

    /** Fades the row out, then hides it unless a newer request came in meanwhile. */
    fun dismissCards() {
        if (locked) return
        val row = row() ?: return
        val id = ++token
        pending = true
        row.animate().cancel()
        row.animate().alpha(0f).setDuration(HIDE_MS).start()
        row.postDelayed({ DispatchLambda(id, this, row, 2).invoke() }, HIDE_MS)
    }

    /** Shows or hides the row at once, cancelling a pending hide. */
    fun setVisible(visible: Boolean) {
        val row = row() ?: return
        token++
        pending = false
        row.animate().cancel()
        row.alpha = 1f
        row.visibility = if (visible) View.VISIBLE else View.GONE
        locked = visible && isPinned()
    }

    /** Applies the pinned state again after the card set or the layout changed. */
    fun rebuild() {
        if (row() == null) return
        setVisible(isPinned())
    }

    companion object {
        private const val HIDE_MS = 180L

        @JvmStatic
        fun refresh(controller: DockCardsController) = controller.rebuild()

        @JvmStatic
        fun refreshColors(controller: DockCardsController) {
            controller.row()?.invalidate()
        }

        @JvmStatic
        fun refreshLayout(controller: DockCardsController) {
            controller.row()?.requestLayout()
        }
    }
}
