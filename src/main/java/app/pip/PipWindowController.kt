/*
 * Drives the picture-in-picture window that lives in the activity's content root, in OFF, SINGLE
 * or DUAL mode with up to three pane controllers. closeAnimated either resets at once or hands a
 * token to a deferred action, dismiss parks the window off-screen while keeping mode and panes,
 * and show brings a parked window back. reset is the full teardown: it releases panes, hides the
 * root and returns to OFF. refresh, applyDualSplit and updateSingleLayout reapply margins, the
 * split geometry and the dock rail, which in SINGLE mode is filtered by per-item preferences. The
 * counters transitionId and requestId serve as tokens for posted work, and onEndCallback collects
 * close callbacks until reset or dismiss fires them.
 */
package app.pip

import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import app.boot.LanguageManager
import app.boot.LauncherHelper
import app.boot.LauncherSystemBars
import app.cards.DesktopCardType
import app.launcher.ui.AnimationInterpolators
import app.desktop.AppAudio
import app.launcher.ui.PinnedItemRegistry
import app.fileimport.LauncherTask
import app.fileimport.TaskRunnable
import app.localmusic.DeferredUiAction
import com.fenvevia.qiangu.launcher.MainActivity
import com.fenvevia.qiangu.launcher.vehicle.VehiclePowertrainPrefs
import java.util.ArrayList
import kotlin.math.roundToInt

/**
 * Most methods return early when mode is OFF or dismissing is true, so these two fields decide
 * which calls have any effect.
 */
class PipWindowController {

    /**
     * Pane for Slot.SINGLE; secondaryPane and tertiaryPane serve Slot.LEFT and Slot.RIGHT, as
     * mapped in getPane. detachPanes releases and nulls all three.
     */
    var primaryPane: PipSurfaceController? = null
    var secondaryPane: PipSurfaceController? = null
    var tertiaryPane: PipSurfaceController? = null

    /**
     * dismiss leaves this value unchanged so show can rebuild the same layout; only reset sets it
     * back to OFF.
     */
    var mode: DockVisibility = DockVisibility.OFF
    /**
     * Root the window is drawn in. When it is null, show and refresh look it up with findViewById.
     * reset hides it and sets it to null.
     */
    var contentView: ViewGroup? = null
    /**
     * Set by attachPane. Its runtime type picks the code path: ConstraintLayout for SINGLE and
     * SplitPaneLayout for DUAL. Casts of the wrong type make those methods return.
     */
    var paneHost: ViewGroup? = null
    /**
     * The frame that holds the dock in SINGLE mode; dragFrame is the strip beside it.
     * layoutSingleWindow positions both, and detachPanes clears both.
     */
    var singleFrame: FrameLayout? = null
    var dragFrame: FrameLayout? = null
    /**
     * True while the window is parked by dismiss; show and closeAnimated clear it.
     */
    var dismissing: Boolean = false
    /**
     * Raised by showView, closeAnimated, reset and dismiss, so a token captured before any of
     * these no longer equals the current value.
     */
    var transitionId = 0
    /**
     * The token handed to the deferred close in closeAnimated; reset and dismiss increment it as
     * well.
     */
    var requestId = 0
    /**
     * Set while an animated close is outstanding. A second closeAnimated in this state skips the
     * animation and resets at once.
     */
    var pendingShow = false
    /**
     * Chained close callbacks. reset and dismiss clear the field before invoking it, so each chain
     * fires at most once.
     */
    var onEndCallback: (() -> Unit)? = null
    /**
     * The target and listener that showView registered, kept so removePreDrawListener can
     * unregister from the same observer.
     */
    var preDrawView: ViewGroup? = null
    var preDrawListener: PipPreDrawListener? = null

    /** Parked by [dismiss]: mode and panes are kept for [unpark]. */
    val parked: Boolean get() = dismissing
    /**
     * Equals mode; while parked, it tells which layout show will restore.
     */
    val parkedMode: DockVisibility get() = mode

    /**
     * Counts a parked window as open, unlike isShowing.
     */
    fun isOpen(): Boolean = mode != DockVisibility.OFF

    /**
     * Does nothing unless the window is parked, because show returns early in every other state.
     */
    fun unpark(activity: MainActivity) = show(activity)

    /** Moves a showing window into the content view of a new activity instance. */
    fun reattach(activity: MainActivity) {
        // Returns without change if the new activity has no such view.
        val root = activity.findViewById<ViewGroup?>(2131296722) ?: return
        val host = paneHost
        // The host is moved only when the root differs from the current one; otherwise it stays in
        // place.
        if (host != null && root !== contentView) {
            (host.parent as? ViewGroup)?.removeView(host)
            root.addView(host, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
            root.visibility = View.VISIBLE
        }
        contentView = root
        // Has no effect while parked or OFF, because refresh returns early in those states.
        refresh(activity)
    }

    /** Brings each pane's state in line with its display while the launcher is paused. */
    fun pausePanes() = syncPanes()

    fun isShowing(): Boolean {
        // Returns false while parked, even though mode is kept.
        return mode != DockVisibility.OFF && !dismissing
    }

    /**
     * onEnd is stored and fired by the next reset or dismiss, together with an earlier close's
     * callback still waiting. When nothing is open it fires immediately.
     */
    fun closeAnimated(
        // Falls back to the live main activity, if any.
        activity: MainActivity? = LauncherHelper.mainActivityRef?.get()?.takeUnless { it.isFinishing || it.isDestroyed },
        view: View? = null,
        animate: Boolean = false,
        onEnd: (() -> Unit)? = null,
    ) {
        val earlier = onEndCallback
        // With two callbacks, the earlier one runs first, then onEnd. With one, that one is kept;
        // with none, the field stays null.
        onEndCallback = if (earlier == null || onEnd == null) onEnd ?: earlier else ({ earlier(); onEnd() })
        // Nothing is open, so the chain fires now. The field is cleared before the call, so a
        // callback that calls closeAnimated again starts a fresh chain.
        if (mode == DockVisibility.OFF && contentView == null) {
            val callback = onEndCallback
            onEndCallback = null
            callback?.invoke()
            return
        }
        // runCatching keeps a failing popup dismissal from stopping the close.
        runCatching { MotionInjector.popupWindow?.dismiss() }
        MotionInjector.popupWindow = null
        // Clearing the parked flag means a parked window is closed rather than left parked.
        dismissing = false
        val target = contentView
        // If any condition for an animated close fails, reset runs immediately, and it also fires
        // the callback chain.
        if (activity == null ||
            activity.isFinishing ||
            activity.isDestroyed ||
            pendingShow ||
            !animate ||
            target == null ||
            !target.isAttachedToWindow ||
            !AnimationInterpolators.shouldAnimate(target)
        ) {
            reset(activity)
            return
        }
        // The new requestId becomes the deferred action's token. pendingShow makes an overlapping
        // close take the immediate reset path.
        transitionId++
        val token = ++requestId
        pendingShow = true
        val run = DeferredUiAction(token, this, target, view, activity)
        // Runs at once when the root already has a size; otherwise it is posted wrapped in a
        // TaskRunnable with the same token.
        if (target.isLaidOut && target.width > 0 && target.height > 0) {
            run()
        } else {
            target.post(TaskRunnable(token, this, run, 10))
        }
    }

    fun show(activity: MainActivity) {
        // Acts only on a parked window that still has a mode.
        if (!dismissing || mode == DockVisibility.OFF) {
            return
        }
        // Prefers the retained root and falls back to a lookup in the activity.
        val root = contentView ?: activity.findViewById<ViewGroup?>(2131296722) ?: return
        // An open overlay is dismissed before the window comes back.
        if (activity.hasOpenOverlay()) {
            activity.overlayController?.dismiss()
        }
        contentView = root
        dismissing = false
        // Undoes the off-screen translation and the accessibility hiding that dismiss applied.
        root.translationX = 0.0f
        root.translationY = 0.0f
        root.importantForAccessibility = 0
        resetViewState(root)
        // With animate false, showView fades alpha from 0 to 1 over 100 ms when animations are
        // enabled; otherwise it sets the final state directly.
        showView(root, null, false)
        // Matches the setPipActive(false) calls in dismiss and reset.
        AppAudio.setPipActive(true)
        applyPaneMargins(activity, root)
        // The SINGLE layout is rebuilt now, and refresh posts another rebuild for after layout.
        if (mode == DockVisibility.SINGLE) {
            updateSingleLayout(activity)
        }
        refresh(activity)
        // Pane refresh is posted so it runs after the changes queued above.
        root.post { syncPanes() }
    }

    fun reset(activity: MainActivity?) {
        // Clearing pendingShow and raising both counters leaves any outstanding deferred close or
        // show animation holding a stale token.
        pendingShow = false
        requestId++
        transitionId++
        detachPanes(activity)
        mode = DockVisibility.OFF
        // Children are removed before the reference to the host is dropped.
        paneHost?.removeAllViews()
        contentView?.let {
            cancelAnimation(it)
            resetViewState(it)
            it.translationX = 0.0f
            it.translationY = 0.0f
            it.importantForAccessibility = 0
            // Unlike dismiss, which moves the root aside, reset hides it with GONE.
            it.visibility = View.GONE
        }
        contentView = null
        paneHost = null
        AppAudio.setPipActive(false)
        activity?.onPipStateChanged()
        // The callbacks fire last, so they observe a window that is already OFF.
        val callback = onEndCallback
        onEndCallback = null
        callback?.invoke()
    }

    fun refresh(activity: MainActivity) {
        // A parked window is left alone; show calls refresh again after unparking.
        if (mode == DockVisibility.OFF || dismissing) {
            return
        }
        val root = contentView ?: activity.findViewById<ViewGroup?>(2131296722) ?: return
        applyPaneMargins(activity, root)
        if (mode == DockVisibility.DUAL) {
            val layout = paneHost as? SplitPaneLayout
            if (layout != null) {
                // Portrait selects orientation 1 and anything else selects 0. The value is written
                // only when it changes.
                val orientation = if (LanguageManager.isPortraitScreen(activity)) 1 else 0
                if (layout.getOrientation() != orientation) {
                    layout.setOrientation(orientation)
                }
                // The minimum pane size of 140 dp and the gap of 4 dp match the values in
                // applyDualSplit.
                layout.minPanePx = dpToPx(activity, 140)
                layout.gapPx = dpToPx(activity, 4)
            }
        }
        // Posted so it runs after the margin change; updateSingleLayout returns unless mode is
        // SINGLE.
        root.post { updateSingleLayout(activity) }
    }

    fun applyDualSplit(activity: MainActivity) {
        val layout = paneHost as? SplitPaneLayout ?: return
        layout.minPanePx = dpToPx(activity, 140)
        layout.gapPx = dpToPx(activity, 4)
        // Measures along the split axis: the width for orientation 0, otherwise the height.
        val size = if (layout.getOrientation() == 0) layout.width else layout.height
        // Re-posts itself until the layout has a size on that axis.
        if (size <= 0) {
            layout.post { applyDualSplit(activity) }
            return
        }
        val gapPx = layout.gapPx
        val minPanePx = layout.minPanePx
        // Example with minPanePx 420 and gapPx 12: size 1000 gives available 988 and maxStart 568.
        // Size 800 gives available 840 and maxStart 420, so every ratio yields 420.
        val available = (size - gapPx).coerceAtLeast(minPanePx * 2)
        val maxStart = (available - minPanePx).coerceAtLeast(minPanePx)
        val ratio = LanguageManager.getPrefs(activity).getFloat("pip_dual_start_ratio", -1.0f)
        // The default of -1 lies outside 0.08..0.92, so an unset ratio falls through to the stored
        // pixel size. Example: ratio 0.5 with available 988 gives 494.
        val start = if (ratio in 0.08f..0.92f) {
            (available * ratio).toInt().coerceIn(minPanePx, maxStart)
        } else {
            // A stored size outside the allowed range falls back to 0.
            val stored = LanguageManager.getPrefs(activity).getInt("pip_dual_start_size_px", 0)
            if (minPanePx > stored || stored > maxStart) 0 else stored
        }
        layout.applyPaneSize(start)
    }

    fun getPane(slot: Slot): PipSurfaceController? {
        return when (slot) {
            Slot.SINGLE -> primaryPane
            Slot.LEFT -> secondaryPane
            Slot.RIGHT -> tertiaryPane
        }
    }

    fun dismiss(activity: MainActivity?) {
        // Repeated calls while parked do nothing.
        if (mode == DockVisibility.OFF || dismissing) {
            return
        }
        runCatching { MotionInjector.popupWindow?.dismiss() }
        MotionInjector.popupWindow = null
        // Marks the window parked and makes every outstanding token stale.
        dismissing = true
        transitionId++
        requestId++
        pendingShow = false
        // A close waiting on an animation completes here, since parking ends it.
        val callback = onEndCallback
        onEndCallback = null
        callback?.invoke()
        removePreDrawListener()
        // Panes are reset but not released, so show can reuse them. detachPanes is where they are
        // released.
        primaryPane?.reset()
        secondaryPane?.reset()
        tertiaryPane?.reset()
        contentView?.let {
            cancelAnimation(it)
            resetViewState(it)
            // Park the window off-screen.
            it.translationX = it.resources.displayMetrics.widthPixels.coerceAtLeast(1) * 2.0f
            // Hides the root and its descendants from accessibility services while parked; show
            // restores the value 0.
            it.importantForAccessibility = 4
        }
        if (mode == DockVisibility.SINGLE) {
            // Tries the given activity, then the live main activity, then the root's own context.
            val finalActivity = activity
                ?: LauncherHelper.mainActivityRef?.get()?.takeUnless { it.isFinishing || it.isDestroyed }
                ?: (contentView?.context as? MainActivity)
            DockManager.restoreDock(finalActivity, true)
            // The frame is emptied after restoreDock has run.
            singleFrame?.removeAllViews()
        }
        AppAudio.setPipActive(false)
        activity?.onPipStateChanged()
    }

    fun syncPanes() {
        primaryPane?.refresh()
        secondaryPane?.refresh()
        tertiaryPane?.refresh()
    }

    /**
     * Returns the dock, hides pane overlays and releases the panes' virtual displays before the
     * references are dropped.
     */
    fun detachPanes(activity: MainActivity?) {
        DockManager.restoreDock(activity, true)
        primaryPane?.hideOverlay()
        secondaryPane?.hideOverlay()
        tertiaryPane?.hideOverlay()
        primaryPane?.release()
        secondaryPane?.release()
        tertiaryPane?.release()
        // After this, getPane returns null for every slot until new panes are assigned.
        primaryPane = null
        secondaryPane = null
        tertiaryPane = null
        singleFrame = null
        dragFrame = null
    }

    /**
     * Replaces the target's content with source, which fills it and becomes paneHost.
     */
    fun attachPane(target: ViewGroup, source: ViewGroup) {
        target.removeAllViews()
        target.addView(source, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER))
        paneHost = source
        // Layout transitions are turned off and clipping is turned on at both levels, so pane
        // content stays within the window bounds.
        source.layoutTransition = null
        source.clipChildren = true
        source.clipToPadding = true
        target.clipChildren = true
        target.clipToPadding = true
    }

    fun updateSingleLayout(activity: MainActivity) {
        // Also returns if the host, frame or drag strip is missing.
        if (mode != DockVisibility.SINGLE || dismissing) {
            return
        }
        val host = paneHost as? ConstraintLayout ?: return
        val frame = singleFrame ?: return
        val drag = dragFrame ?: return
        val holders = DockManager.holders
        val language = LanguageManager
        // Three cases. With no holders, the dock is created in the frame. With holders but nothing
        // visible, the dock is returned and the frame emptied. Otherwise the rail is filtered.
        if (holders.isEmpty()) {
            frame.removeAllViews()
            DockManager.createDock(activity, frame, true)
        } else if (!DockManager.hasVisibleItems(activity)) {
            DockManager.restoreDock(activity, true)
            frame.removeAllViews()
        } else {
            val wrapper = DockManager.dockLayout
            // A dock wrapper that is detached from the window is rebuilt from scratch instead of
            // being filtered.
            if (wrapper == null || !wrapper.isAttachedToWindow()) {
                DockManager.restoreDock(activity, false)
                frame.removeAllViews()
                DockManager.createDock(activity, frame, true)
            } else {
                DockManager.reorderController?.reset()
                val removed = ArrayList<DockItemHolder>()
                // Each holder's visibility comes from a per-item preference. Cards default to
                // visible for HOME, MUSIC and TYRE, hub tiles for two keys. A holder whose view id
                // matches no card or tile is removed.
                holders.forEach { holder ->
                    val visible = if (holder.isCard) {
                        val card = DesktopCardType.all.firstOrNull { it.viewId == holder.view.getId() }
                        card != null &&
                            language.getPrefs(activity).getBoolean(
                                "pip_rail_card_${card.key}",
                                card == DesktopCardType.HOME || card == DesktopCardType.MUSIC || card == DesktopCardType.TYRE,
                            ) &&
                            !VehiclePowertrainPrefs.hidesDockCard(activity, card)
                    } else {
                        val tile = PinnedItemRegistry.items.firstOrNull { it.viewId == holder.view.getId() }
                        val key = tile?.key
                        key != null &&
                            language.getPrefs(activity).getBoolean(
                                "pip_rail_hub_$key",
                                key == "top_hub_tile_soc_visible" || key == "top_hub_tile_journey_visible",
                            )
                    }
                    if (!visible) {
                        removed.add(holder)
                    }
                }
                // Removed holders leave the list, and restoreViews receives their views.
                if (removed.isNotEmpty()) {
                    val removedShortcuts = removed.any { it.view.getId() == 2131296650 }
                    holders.removeAll(removed)
                    DockManager.restoreViews(activity, removed)
                    if (removedShortcuts) {
                        val shortcutBar = if (activity.shortcutBarHost != null) activity.requireShortcutBar() else null
                        shortcutBar?.refresh()
                    }
                }
                // After filtering, the desktop and the dock are rebuilt from the remaining views.
                activity.cardsController?.rebuild()
                activity.refreshDesktop()
                DockManager.collectCardViews(activity)
                DockManager.collectHubViews(activity)
                DockManager.rebuildDock(activity, MotionInjector.collectExcluded(activity))
                DockManager.refresh(activity)
            }
        }
        // Every path that gets past the early returns ends by placing the window on the stored
        // side.
        layoutSingleWindow(activity, host, frame, drag, language.getPrefs(activity).getBoolean("pip_single_window_on_end", false))
    }

    fun layoutSingleWindow(
        activity: MainActivity,
        parent: ConstraintLayout,
        wrapper: View,
        drag: View,
        rightSide: Boolean,
    ) {
        // Width of the drag strip. The dock width is clamped so that at least 140 dp plus this
        // strip remain for the window.
        val dragWidth = dpToPx(activity, 6)
        val desired = DockManager.computeDockWidth(activity)
        val parentWidth = parent.width
        // Example with dragWidth 18 and a minimum of 420 px: parentWidth 1080 caps the width at
        // 642, so a desired 700 becomes 642 and a desired 500 stays 500. A width of 0 uses the
        // desired value unclamped.
        val windowWidth = if (parentWidth > 0) {
            (parentWidth - dragWidth - dpToPx(activity, 140)).coerceAtLeast(1).let { max ->
                if (desired > max) max else desired
            }
        } else {
            desired
        }
        val set = ConstraintSet()
        // Starts from the parent's current constraints and clears only the wrapper and the drag
        // strip.
        set.clone(parent)
        set.clear(wrapper.getId())
        set.clear(drag.getId())
        // Height 0 with top and bottom tied to the parent makes the drag strip span the full
        // height.
        set.constrainHeight(drag.getId(), 0)
        set.connect(drag.getId(), 3, ConstraintSet.PARENT_ID, 3)
        set.connect(drag.getId(), 4, ConstraintSet.PARENT_ID, 4)
        // With nothing to show, the wrapper is GONE and the drag strip spans the whole width.
        if (!DockManager.hasVisibleItems(activity)) {
            set.setVisibility(wrapper.getId(), View.GONE)
            set.constrainWidth(drag.getId(), 0)
            set.connect(drag.getId(), 6, ConstraintSet.PARENT_ID, 6)
            set.connect(drag.getId(), 7, ConstraintSet.PARENT_ID, 7)
            set.applyTo(parent)
            parent.setConstraintSet(null)
            parent.requestLayout()
        } else {
            set.setVisibility(wrapper.getId(), View.VISIBLE)
            // The wrapper gets a fixed width and spans the full height.
            set.constrainWidth(wrapper.getId(), windowWidth)
            set.constrainHeight(wrapper.getId(), 0)
            set.constrainWidth(drag.getId(), 0)
            set.connect(wrapper.getId(), 3, ConstraintSet.PARENT_ID, 3)
            set.connect(wrapper.getId(), 4, ConstraintSet.PARENT_ID, 4)
            // With rightSide, the wrapper is attached to the parent's end, and the drag strip runs
            // from the parent's start to dragWidth before the wrapper. The else branch mirrors
            // this.
            if (rightSide) {
                set.connect(wrapper.getId(), 7, ConstraintSet.PARENT_ID, 7)
                set.connect(drag.getId(), 6, ConstraintSet.PARENT_ID, 6)
                set.connect(drag.getId(), 7, wrapper.getId(), 6, dragWidth)
            } else {
                set.connect(wrapper.getId(), 6, ConstraintSet.PARENT_ID, 6)
                set.connect(drag.getId(), 6, wrapper.getId(), 7, dragWidth)
                set.connect(drag.getId(), 7, ConstraintSet.PARENT_ID, 7)
            }
            set.applyTo(parent)
            parent.setConstraintSet(null)
            parent.requestLayout()
            // The parent was not measured yet, so the layout is redone after the next post.
            if (parentWidth <= 0) {
                parent.post { updateSingleLayout(activity) }
            }
        }
    }

    fun toggleSwap(activity: MainActivity) {
        when (mode) {
            DockVisibility.SINGLE -> {
                // With nothing in the dock, the stored side is not flipped.
                if (!DockManager.hasVisibleItems(activity)) {
                    return
                }
                val parent = paneHost as? ConstraintLayout ?: return
                val frame = singleFrame ?: return
                val drag = dragFrame ?: return
                // The flipped value is stored so that later calls to updateSingleLayout use the
                // same side.
                val next = !LanguageManager.getPrefs(activity)
                    .getBoolean("pip_single_window_on_end", false)
                LanguageManager.getPrefs(activity)
                    .edit()
                    .putBoolean("pip_single_window_on_end", next)
                    .apply()
                layoutSingleWindow(activity, parent, frame, drag, next)
            }

            DockVisibility.DUAL -> {
                val layout = paneHost as? SplitPaneLayout ?: return
                // Hints are hidden before the panes swap, then each pane refreshes in its new
                // position.
                secondaryPane?.hideHint()
                tertiaryPane?.hideHint()
                val next = !LanguageManager.getPrefs(activity)
                    .getBoolean("pip_dual_swapped", false)
                LanguageManager.getPrefs(activity)
                    .edit()
                    .putBoolean("pip_dual_swapped", next)
                    .apply()
                layout.swapped = next
                secondaryPane?.refresh()
                tertiaryPane?.refresh()
            }

            DockVisibility.OFF -> Unit
        }
    }

    fun removePreDrawListener() {
        // The fields are cleared first. The listener is removed only while the observer is still
        // alive.
        val view = preDrawView
        val listener = preDrawListener
        preDrawView = null
        preDrawListener = null
        if (view != null && listener != null) {
            val observer = view.getViewTreeObserver()
            if (observer.isAlive) {
                observer.removeOnPreDrawListener(listener)
            }
        }
    }

    fun showView(target: ViewGroup, view: View?, animate: Boolean) {
        cancelAnimation(target)
        target.visibility = View.VISIBLE
        // Three outcomes. With animations disabled, the final state is set at once. Without
        // animate or a source view, a 100 ms fade runs. Otherwise the fade waits for a pre-draw
        // listener.
        if (!animate || view == null || !AnimationInterpolators.shouldAnimate(target)) {
            if (!AnimationInterpolators.shouldAnimate(target)) {
                resetViewState(target)
                return
            }
            target.alpha = 0.0f
            target.animate().alpha(1.0f).setDuration(100L).start()
            return
        }
        target.alpha = 0.0f
        // The animation's token is the new transitionId, which any later close or reset makes
        // stale.
        val token = ++transitionId
        // Any earlier listener is removed, so at most one is registered at a time.
        removePreDrawListener()
        val run = LauncherTask(token, this, target, view, 7)
        val observer = target.viewTreeObserver
        // A detached target or a dead observer gets its final state directly instead of staying at
        // alpha 0.
        if (!target.isAttachedToWindow || !observer.isAlive) {
            resetViewState(target)
            return
        }
        val listener = PipPreDrawListener(this, run)
        preDrawView = target
        preDrawListener = listener
        observer.addOnPreDrawListener(listener)
    }

    companion object {
        fun cancelAnimation(view: View) {
            view.animate().cancel()
            // LAYER_TYPE_NONE drops any layer left by an animation.
            view.setLayerType(View.LAYER_TYPE_NONE, null)
        }

        /**
         * translationX is left alone; callers set it themselves. The pivot is centered only once
         * the size is known.
         */
        fun resetViewState(view: View) {
            cancelAnimation(view)
            view.alpha = 1.0f
            view.scaleX = 1.0f
            view.scaleY = 1.0f
            view.translationY = 0.0f
            if (view.width > 0) {
                view.pivotX = view.width / 2.0f
            }
            if (view.height > 0) {
                view.pivotY = view.height / 2.0f
            }
        }

        fun createLayoutFrame(parent: ViewGroup): FrameLayout {
            val frame = FrameLayout(parent.context)
            // Forces left-to-right layout direction and turns off clipping of children and
            // padding.
            frame.setLayoutDirection(0)
            frame.setClipChildren(false)
            frame.setClipToPadding(false)
            return frame
        }

        fun applyPaneMargins(activity: MainActivity, view: ViewGroup) {
            // Returns unless the view sits in a ConstraintLayout.
            val layoutParams = view.getLayoutParams() as? ConstraintLayout.LayoutParams ?: return
            // Ties top and bottom to the parent and unsets the opposing constraints. Example: a 72
            // px status bar plus 12 px for 4 dp gives a top margin of 84.
            layoutParams.topToTop = 0
            layoutParams.bottomToBottom = 0
            layoutParams.bottomToTop = -1
            layoutParams.topToBottom = -1
            val topMargin = LauncherSystemBars.getStatusBarHeight(activity) + dpToPx(activity, 4)
            val bottomMargin = LauncherSystemBars.getNavigationBarInset(activity) + dpToPx(activity, 4)
            layoutParams.topMargin = topMargin
            layoutParams.bottomMargin = bottomMargin
            layoutParams.setMarginStart(dpToPx(activity, 4))
            layoutParams.setMarginEnd(dpToPx(activity, 4))
            view.setLayoutParams(layoutParams)
        }

        fun dpToPx(activity: MainActivity, value: Int): Int {
            // Scales dp through LauncherHelper.scaleDp and rounds to the nearest pixel.
            return LauncherHelper.scaleDp(activity, value.toFloat()).roundToInt()
        }
    }
}
