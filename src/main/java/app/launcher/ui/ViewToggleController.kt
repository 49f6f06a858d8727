/*
 * Drives one toggle control in the activity, whose view, icon and label show a selected state, an
 * enabled state and a label text. bind attaches the click handler once. setPanelVisible starts or
 * stops watching for state as the panel shows or hides. applyState sends a user's change through
 * switcher. lastState holds the last known state, and null means unknown. busy and a disabled view
 * block further changes while a dispatch is pending.
 */
package app.launcher.ui

import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import app.boot.AdbStateNotifier
import app.callback.Dispatcher
import app.callback.ResultCallback
import app.dock.pip.DelayedTaskRunnable
import app.launcher.control.ClickDispatcher
import app.launcher.task.SwitchTask
import app.launcher.tasks.LauncherTaskRunner
import app.util.ViewUtils
import com.fenvevia.qiangu.launcher.MainActivity
import com.fenvevia.qiangu.launcher.R
import com.fenvevia.qiangu.launcher.ac.CoreNotificationHub

class ViewToggleController(
    val activity: MainActivity,
    val viewId: Int,
    val iconId: Int,
    val labelId: Int,
    val name: String,
    val onChecked: ResultCallback,
    val onUnchecked: ResultCallback,
    val switcher: Dispatcher,
    val selectedTextId: Int = R.string.text_untuck,
    val unselectedTextId: Int = R.string.text_back,
    val resetDelay: Long = 0L,
    val persistent: Boolean = false,
    val simpleMode: Boolean = false
) {
    val longPressDelay: Long = 0L
    val clearViewId: Int? = null
    /**
     * Only updateLabel reads this, to pick the label text; it starts false.
     */
    var checked: Boolean
    /**
     * Last known state; null keeps a non-persistent toggle disabled and makes applyState ignore
     * taps.
     */
    @Volatile
    var lastState: Boolean? = null
    var listener: ActivityRef2? = null
    /**
     * Set by bind and cleared by reset; while it is false, setPanelVisible does nothing.
     */
    var bound: Boolean
    /**
     * True from the first panel show until the panel hides or reset runs, so the listener or
     * background task is registered once per show.
     */
    var listening: Boolean
    var enabled: Boolean
    /**
     * Set when applyState dispatches; hiding the panel and reset clear it.
     */
    var busy: Boolean
    /**
     * While true, a revert is pending and updateViews draws nothing.
     */
    var scheduled: Boolean
    var lastUpdate: Long
    var pendingTarget: View? = null
    /**
     * applyState writes this together with restoreAt when resetDelay is positive.
     */
    @Volatile
    var restoreState: Boolean? = null
    @Volatile
    var restoreAt: Long

    val revertRunnable: DelayedTaskRunnable = DelayedTaskRunnable(6, this)

    /**
     * The chained assignments start every flag false and both times at zero, because 0 != 0 is
     * false.
     */
    init {
        lastUpdate = 0L
        restoreAt = lastUpdate
        checked = lastUpdate.toInt() != 0
        bound = checked
        listening = bound
        enabled = listening
        busy = enabled
        scheduled = busy
    }

    fun setPanelVisible(panelRoot: View, z: Boolean) {
        if (!bound) {
            return
        }
        if (z) {
            if (!listening) {
                listening = true
                // A persistent toggle runs a background task instead of listening on the hub.
                if (persistent) {
                    val executor = BackgroundExecutors.primaryExecutor
                    executor.execute(LauncherTaskRunner(16, this))
                } else {
                    val ref = ActivityRef2(this, panelRoot)
                    listener = ref
                    CoreNotificationHub.addListener(ref)
                }
            }
            if (persistent) {
                // A persistent toggle always has a known state, which defaults to false.
                if (lastState == null) {
                    lastState = false
                }
                setEnabledState(!busy)
                updateViews(lastState)
                return
            }
            // Enabled only once a state is known and no dispatch is pending; a SwitchTask for this
            // panel is then posted through AdbStateNotifier.
            setEnabledState(lastState != null && !busy)
            AdbStateNotifier.post(SwitchTask(this, 18, panelRoot))
            return
        }
        // Hiding drops any pending revert, forgets the state and unregisters, so the next show
        // starts clean.
        cancelRevert()
        listening = false
        enabled = false
        busy = false
        lastState = null
        listener?.also { CoreNotificationHub.removeListener(it) }
        listener = null
        setEnabledState(false)
    }

    fun bind(view: View) {
        if (bound) {
            return
        }
        bound = true
        val findViewById = activity.findViewById<View>(viewId)
        if (findViewById == null) {
            bound = false
            return
        }
        if (persistent) {
            lastState = false
        }
        if (longPressDelay > 0) {
            clearViewId?.also { ViewUtils.clear(activity.findViewById<View>(it)) }
            findViewById.setOnTouchListener(PanelTouchListener(this, view))
        } else {
            findViewById.setOnClickListener(ClickDispatcher(this, 6, view))
        }
        updateViews(lastState)
        // A persistent toggle is usable at once; others stay disabled until setPanelVisible finds
        // a known state.
        if (persistent) {
            setEnabledState(true)
        } else {
            setEnabledState(false)
        }
    }

    fun updateLabel() {
        clearViewId?.also { ViewUtils.clear(activity.findViewById<View>(it)) }
        activity.findViewById<TextView>(labelId)?.apply {
            setText(if (checked) selectedTextId else unselectedTextId)
        }
    }

    /**
     * Alpha 0.4 dims the disabled control, and the stored flag is reused by updateViews and
     * applyEnabled.
     */
    fun setEnabledState(enabled: Boolean) {
        this.enabled = enabled
        activity.findViewById<View>(viewId)?.apply {
            setEnabled(enabled)
            setClickable(enabled)
            alpha = if (enabled) 1.0f else 0.4f
        }
    }

    fun refreshPanel(panelRoot: View) {
        if (bound && listening && !persistent) {
            AdbStateNotifier.post(SwitchTask(this, 18, panelRoot))
        }
    }

    fun updateViews(state: Boolean?) {
        // cancelRevert clears scheduled before it redraws, which is what lets this run again.
        if (scheduled) {
            return
        }
        val controlView = activity.findViewById<View>(viewId) ?: return
        val labelView = activity.findViewById<TextView>(labelId)
        val iconView = activity.findViewById<ImageView>(iconId)
        // simpleMode always shows the in-use text, unselected, whatever the state.
        if (simpleMode) {
            controlView.isSelected = false
            iconView?.isSelected = false
            labelView?.apply {
                visibility = View.VISIBLE
                setText(R.string.text_in_use)
                isSelected = false
            }
            controlView.setEnabled(enabled)
            controlView.setClickable(enabled)
            controlView.alpha = if (enabled) 1.0f else 0.4f
            return
        }
        // Falls back from the given state to lastState and then to the view's current selection;
        // for example, updateViews(null) with lastState true selects the control.
        var selected: Boolean = state ?: lastState ?: controlView.isSelected
        controlView.isSelected = selected
        iconView?.isSelected = selected
        labelView?.apply {
            visibility = View.VISIBLE
            setText(if (selected) selectedTextId else unselectedTextId)
            isSelected = selected
        }
        controlView.setEnabled(enabled)
        controlView.setClickable(enabled)
        controlView.alpha = if (enabled) 1.0f else 0.4f
        return
    }

    fun applyEnabled() {
        clearViewId?.also { ViewUtils.clear(activity.findViewById<View>(it)) }
        activity.findViewById<View>(viewId)?.apply {
            setEnabled(enabled)
            setClickable(enabled)
            alpha = if (enabled) 1.0f else 0.4f
        }
    }

    fun applyState(it: View, targetState: Boolean) {
        val handler = ReadyToastHelper.mainHandler
        // Taps are dropped while the control is disabled or busy, and below when the vehicle check
        // fails or the state is unknown or unchanged.
        if (!enabled || busy) {
            return
        }
        if (!ReadyToastHelper.checkVehicleReady(activity)) {
            return
        }
        var previousState: Boolean = lastState ?: return
        if (targetState == previousState) {
            return
        }
        // The state is recorded and the control locked before the dispatch, so a second tap
        // returns early.
        lastState = targetState
        busy = true
        setEnabledState(false)
        if (resetDelay > 0L) {
            // Example: an uptime of 10000 ms with a resetDelay of 3000 gives a restoreAt of 13000.
            restoreAt = SystemClock.uptimeMillis() + resetDelay
            restoreState = targetState
        }
        updateViews(targetState)
        val applicationContext = activity.applicationContext
        val musicAvailability = MusicAvailability(this, targetState, it, previousState)
        switcher.dispatch(applicationContext, targetState, musicAvailability)
        return
    }

    /**
     * Works like hiding the panel, but also clears bound so bind runs again, and it leaves the
     * view's look unchanged.
     */
    fun reset() {
        cancelRevert()
        listening = false
        enabled = false
        busy = false
        lastState = null
        listener?.also { CoreNotificationHub.removeListener(it) }
        listener = null
        lastState = null
        bound = false
    }

    fun cancelRevert() {
        if (!scheduled) {
            return
        }
        // scheduled is cleared before the redraw; otherwise updateViews would return early.
        val viewById = pendingTarget
        scheduled = false
        pendingTarget = null
        activity.uiHandler.removeCallbacks(revertRunnable)
        // Redraws only if a target was pending and the activity reports its UI ready.
        if (viewById != null && activity.isUiReady()) {
            applyEnabled()
            updateViews(lastState)
        }
    }

    companion object {
        @JvmStatic
        fun isInside(view: View, event: MotionEvent): Boolean {
            val x = event.x
            val y = event.y
            return x >= 0.0f &&
                    y >= 0.0f &&
                    x <= view.width.toFloat() &&
                    y <= view.height.toFloat()
        }
    }

    /**
     * The first callback connects the tile's repository to the core (its ensureCore); it runs on the
     * background executor when a persistent toggle's panel shows (AcIntReader kind 16) and before
     * each state read, which the second callback does (LyricsLineBinder kind 24).
     */
    val refreshCore: ResultCallback get() = onChecked
}
