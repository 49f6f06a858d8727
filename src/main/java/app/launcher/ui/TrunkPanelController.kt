package app.launcher.ui

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import app.launcher.control.ClickDispatcher
import com.fenvevia.qiangu.launcher.MainActivity
import com.fenvevia.qiangu.launcher.R
import com.fenvevia.qiangu.launcher.ac.CoreNotificationHub

/**
 * The trunk tile. lastState is the last known open state (null until the car has reported it);
 * the tile only takes clicks while the panel is shown, the state is known and no command is in
 * flight. A click goes through ClickDispatcher kind 7: closing is sent at once, opening first
 * checks the gear and asks for confirmation.
 */
class TrunkPanelController(
    val activity: MainActivity,
    val viewId: Int,
    val iconId: Int,
    val labelId: Int,
) {
    /** Set while the panel is shown and listening for trunk changes. */
    var enabled = false
    var bound = false
    var busy = false
    @Volatile
    var lastState: Boolean? = null
    var listener: TrunkChangeListener? = null

    // The names the click and state tasks use for the same state.
    val context: Context get() = activity
    val isActive: Boolean get() = enabled
    val attached: Boolean get() = enabled
    var isOpen: Boolean?
        get() = lastState
        set(value) { lastState = value }
    var state: Boolean?
        get() = lastState
        set(value) { lastState = value }
    var checked: Boolean
        get() = lastState == true
        set(value) { lastState = value }

    /** Binds the tile's click once; bound is cleared again if the view is missing. */
    fun bind(panelRoot: View) {
        if (bound) return
        val tile = activity.findViewById<View?>(viewId) ?: return
        bound = true
        tile.setOnClickListener(ClickDispatcher(this, 7, panelRoot))
        updateSwitch(lastState)
        setBusy(false)
    }

    /**
     * Showing starts listening for trunk changes and reads the open state off the main thread;
     * hiding stops listening and forgets the state, so the next show waits for a fresh one.
     */
    fun setPanelVisible(panelRoot: View, visible: Boolean) {
        if (!bound) return
        if (visible) {
            if (!enabled) {
                enabled = true
                val changeListener = TrunkChangeListener(this, panelRoot)
                listener = changeListener
                CoreNotificationHub.addListener(changeListener)
            }
            setBusy(lastState != null && !busy)
            BackgroundExecutors.primaryExecutor.execute(PanelLoadTask(this, panelRoot, 2))
            return
        }
        enabled = false
        busy = false
        lastState = null
        listener?.let { CoreNotificationHub.removeListener(it) }
        listener = null
        setBusy(false)
    }

    /** usable false greys the tile out while a command runs; true gives it back. */
    @JvmName("changeBusy")
    fun setBusy(usable: Boolean) {
        busy = !usable
        activity.findViewById<View?>(viewId)?.apply {
            isEnabled = usable
            isClickable = usable
            alpha = if (usable) 1.0f else 0.4f
        }
    }

    fun setButtonActive(active: Boolean) = setBusy(active)

    /** Shows the open state; null keeps what the tile already shows. */
    fun updateSwitch(open: Boolean?) {
        val tile = activity.findViewById<View?>(viewId) ?: return
        val selected = open ?: tile.isSelected
        tile.isSelected = selected
        activity.findViewById<ImageView?>(iconId)?.isSelected = selected
        activity.findViewById<TextView?>(labelId)?.apply {
            visibility = View.VISIBLE
            setText(if (selected) R.string.text_untuck else R.string.text_back)
            isSelected = selected
        }
    }

    fun showOpenState(open: Boolean) = updateSwitch(open)

    fun applyState(open: Boolean?) = updateSwitch(open)

    fun applyChecked(open: Boolean) = updateSwitch(open)

    fun applyEnabled(usable: Boolean) = setBusy(usable)

    /** The tile takes clicks only once the open state is known. */
    fun showContent(known: Boolean) = setBusy(known)

    fun reset() {
        setPanelVisible(View(activity), false)
        bound = false
    }
}
