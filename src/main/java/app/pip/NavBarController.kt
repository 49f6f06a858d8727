package app.pip

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.constraintlayout.widget.ConstraintLayout
import app.apps.ActionDispatcher1
import app.boot.LanguageManager
import app.launcher.control.LauncherAction
import app.launcher.task.DockActionTask
import app.launcher.nav.NavPopupFunction
import com.fenvevia.qiangu.launcher.MainActivity
import com.fenvevia.qiangu.launcher.R
import java.lang.ref.WeakReference

/**
 * The PiP singleton: the launcher's one PiP window, the mode the nav-bar buttons ask for, and the
 * pending restore after a resume.
 */
object NavBarController {
    @JvmField val handler = Handler(Looper.getMainLooper())

    @JvmStatic var appContext: Context? = null

    /** The launcher's PiP window. */
    @JvmField val panel = PipWindowController()

    val state: PipWindowController get() = panel
    val pip: PipWindowController get() = panel
    val window: PipWindowController get() = panel

    /** A mode asked for while the launcher was not in front; applied on the next resume. */
    @JvmStatic var pendingMode: DockVisibility? = null

    @JvmStatic var restorePending = false
    @JvmStatic var restoreScheduled = false
    @JvmStatic var delayNextRestore = false
    @JvmStatic var restoreTask: Runnable? = null

    /** The nav-bar buttons for the single and dual window. */
    @JvmStatic var singleView: WeakReference<View?> = WeakReference(null)
    @JvmStatic var dualView: WeakReference<View?> = WeakReference(null)
    @JvmStatic var leftButtonRef: WeakReference<View?>? = null
    @JvmStatic var rightButtonRef: WeakReference<View?>? = null

    /** The launcher activity while it is alive, set by [applyMode]. */
    private var activityRef: WeakReference<MainActivity>? = null

    fun onResumeHandled() {
        restoreScheduled = false
        restorePending = false
        restoreTask?.let { handler.removeCallbacks(it) }
        restoreTask = null
    }

    /**
     * Nav-bar button: the mode already shown closes the window, another mode opens it. When the
     * launcher is not alive the mode waits in [pendingMode] and the launcher is brought to front.
     */
    fun applyDock(context: Context, mode: DockVisibility, anchor: View?) {
        val target = if (panel.isShowing() && panel.mode == mode) DockVisibility.OFF else mode
        val activity = activityRef?.get() ?: (context as? MainActivity)
        if (activity != null && !activity.isFinishing && !activity.isDestroyed) {
            applyMode(activity, target, true)
            return
        }
        pendingMode = target
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName) ?: return
        launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
        context.startActivity(launch)
    }

    /** Opens the window in [mode] (SINGLE or DUAL) or closes it (OFF), and saves the mode. */
    fun applyMode(activity: MainActivity, mode: DockVisibility, animate: Boolean) {
        activityRef = WeakReference(activity)
        onResumeHandled()
        LanguageManager.getPrefs(activity).edit()
            .putString("pip_saved_mode", mode.name.lowercase())
            .apply()
        if (mode == DockVisibility.OFF) {
            panel.reset(activity)
            refreshButtons()
            return
        }
        if (panel.mode == mode && panel.isShowing()) {
            panel.refresh(activity)
            refreshButtons()
            return
        }
        panel.reset(activity)
        val root = activity.findViewById<ViewGroup?>(2131296722) ?: return
        root.visibility = View.VISIBLE
        panel.contentView = root
        panel.mode = mode
        val resolver = NavPopupFunction(activity, 3)
        val onOpen: (Slot) -> Unit = { slot -> fillSlot(activity, slot) }
        val onFallback: (Slot) -> Unit = { slot -> resolver.invoke(slot, root) }
        if (mode == DockVisibility.SINGLE) {
            val host = ConstraintLayout(activity)
            root.addView(host, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
            val frame = PipWindowController.createLayoutFrame(host)
            val drag = PipWindowController.createLayoutFrame(host)
            frame.id = View.generateViewId()
            drag.id = View.generateViewId()
            host.addView(frame)
            host.addView(drag)
            panel.paneHost = host
            panel.singleFrame = frame
            panel.dragFrame = drag
            // The frame holds the dock rail (updateSingleLayout fills it); the window fills the rest.
            panel.primaryPane = PipSurfaceController(Slot.SINGLE, resolver, onOpen, onFallback).also { it.attachTo(drag) }
        } else {
            val split = SplitPaneLayout(activity)
            // Divider drag centres the panes and saves the split; a double tap swaps them.
            split.swapped = LanguageManager.getPrefs(activity).getBoolean("pip_dual_swapped", false)
            split.onDragStarted = { DockActionTask(9, panel).invoke() }
            split.onSettled = { size -> ActionDispatcher1(split, activity, panel, 7).invoke(size) }
            split.onSwap = { panel.toggleSwap(activity) }
            root.addView(split, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
            val left = PipWindowController.createLayoutFrame(split)
            val right = PipWindowController.createLayoutFrame(split)
            split.addView(left, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f))
            split.addView(right, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f))
            panel.paneHost = split
            panel.secondaryPane = PipSurfaceController(Slot.LEFT, resolver, onOpen, onFallback).also { it.attachTo(left) }
            panel.tertiaryPane = PipSurfaceController(Slot.RIGHT, resolver, onOpen, onFallback).also { it.attachTo(right) }
            split.post { panel.applyDualSplit(activity) }
        }
        panel.showView(root, panel.paneHost, animate)
        activity.onPipStateChanged()
        panel.refresh(activity)
        refreshButtons()
    }

    /** Opens the app picker for [slot]; the picked package is stored by LauncherAction kind 5. */
    fun fillSlot(activity: MainActivity, slot: Slot) {
        if (panel.contentView == null) return
        val allApps = LanguageManager.getPrefs(activity).getBoolean("pip_pick_all_apps", false)
        val title = activity.getString(R.string.space_app_picker_title)
        AppListLoader.executor.execute(LauncherTask(activity, allApps, title, null, LauncherAction(activity, 5, slot)))
    }

    /** Marks the nav-bar button of the mode that is showing. */
    fun refreshButtons() {
        val mode = if (panel.isShowing()) panel.mode else DockVisibility.OFF
        (leftButtonRef?.get() ?: singleView.get())?.isSelected = mode == DockVisibility.SINGLE
        (rightButtonRef?.get() ?: dualView.get())?.isSelected = mode == DockVisibility.DUAL
    }

    /** The bar's items changed (item editor): the bar re-reads its order and items, the PiP buttons their state. */
    fun refreshNavBar(context: Context) {
        if (appContext == null) appContext = context.applicationContext
        app.boot.requestNavReset()
        handler.post { refreshButtons() }
    }

    /** Closes the PiP window and its panes, on the main thread. */
    fun reset() {
        handler.post {
            panel.reset(activityRef?.get())
            refreshButtons()
        }
    }

    /** A pane showing [pkg] reloads after the app moved to another display. */
    fun refresh(context: Context, pkg: String?) {
        if (pkg.isNullOrBlank()) return
        handler.post {
            for (pane in listOf(panel.primaryPane, panel.secondaryPane, panel.tertiaryPane)) {
                if (pane != null && pane.isCurrentPackage(pkg)) pane.refresh()
            }
        }
    }
}

/** The name the resume path uses for the PiP singleton. */
typealias PipCoordinator = NavBarController
