/*
 * Drives an overlay panel over a HostActivity. attachPanel must run first: it sets the overlay
 * layout, finds the scrim and the panel host, builds the panel, animates it in and marks the
 * overlay as opened. showPanel schedules the shared dismissAction runner after 400 ms and keeps
 * the given callback in pending, which onDismissed exposes. dismiss, dismissIfHidden and
 * finishWithCallback each animate out or finish and report the close to OverlayStateHelper.
 * getPanelHost and getScrimView throw until attachPanel has stored the views.
 */
package app.overlay

import android.view.View
import android.widget.FrameLayout
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import app.insets.InsetsListener
import app.launcher.tasks.LauncherTaskRunner
import app.launcher.ui.OverlayActionClickListener
import app.launcher.ui.DockCardTransition
import app.launcher.ui.LayoutParamsFactory
import app.launcher.ui.OverlayStateHelper
import app.savedstate.HostActivity
import com.fenvevia.qiangu.launcher.R

/**
 * The overlay-activity panel: a scrim and a panel host laid over the calling activity. (The
 * font-request and subtitle-timeline roles this class also carried re-created library internals
 * and stay out of the build, see README.)
 */
class OverlayPanel {

    // sizeChanged 区分用途：0 = 字体请求，1 = 浮层面板，2 = 字幕时间轴；其余字段随用途复用
    @JvmField val sizeChanged: Int
    /**
     * The HostActivity passed to the constructor. Other methods cast it back.
     */
    @JvmField val owner: Any?
    @JvmField var pending: Any? = null
    /**
     * One runner is built per panel and reused. removeCallbacks can only cancel an earlier posting
     * because it is the same instance.
     */
    @JvmField val dismissAction: Any?
    @JvmField var panelHost: Any? = null
    @JvmField var scrimView: Any? = null

    /**
     * This constructor always sets sizeChanged to 1.
     */
    constructor(activity: HostActivity) {
        sizeChanged = 1
        owner = activity
        dismissAction = LauncherTaskRunner(17, this)
    }

    /** The activity the panel is laid over. */
    val host: Any? get() = owner

    /** The callback [showPanel] left for the delayed runner; it runs once the panel closed. */
    var onDismissed: Any?
        get() = pending
        set(value) { pending = value }

    /** Closes the panel: the scrim and the panel host animate out and the panel counts as closed. */
    fun dismiss() {
        // Before attachPanel both views are null and this returns without closing anything.
        if ((panelHost as FrameLayout?) == null || (scrimView as View?) == null) return
        DockCardTransition.animateOut(getScrimView(), getPanelHost())
        OverlayStateHelper.onPanelClosed()
    }

    fun applyPanelLayout(): Unit {
        val lp = LayoutParamsFactory.forActivity(owner as HostActivity)
        getPanelHost().layoutParams = lp
    }

    /**
     * Removing the runner before posting keeps at most one run queued, and each call restarts the
     * 400 ms delay. A later call replaces the callback stored in pending.
     */
    fun showPanel(height: () -> Unit): Unit {
        applyPanelLayout()
        if ((panelHost as FrameLayout?) == null) return
        val ph = getPanelHost()
        val runner = dismissAction as LauncherTaskRunner
        ph.removeCallbacks(runner)
        pending = height
        getPanelHost().postDelayed(runner, 400L)
    }

    fun dismissIfHidden(height: () -> Boolean, units: () -> Unit): Unit {
        // If height() returns true, the panel stays open and units is not invoked.
        if (height()) return
        if ((panelHost as FrameLayout?) != null) {
            getPanelHost().removeCallbacks(dismissAction as LauncherTaskRunner)
            // The queued run is canceled and its callback dropped, so it will not fire after this
            // close.
            pending = null
        }
        // Both getters throw if attachPanel never ran.
        DockCardTransition.animateOut(getScrimView(), getPanelHost())
        OverlayStateHelper.onPanelClosed()
        units.invoke()
    }

    fun finishWithCallback(onFinish: (() -> Unit)?): Unit {
        if ((panelHost as FrameLayout?) != null) {
            getPanelHost().removeCallbacks(dismissAction as LauncherTaskRunner)
            pending = null
        }
        // The close is reported and the callback runs before the activity finishes. The transition
        // is then set to none.
        OverlayStateHelper.onPanelClosed()
        onFinish?.invoke()
        val act = owner as HostActivity
        act.finish()
        act.overridePendingTransition(0, 0)
    }

    /**
     * Fails with UninitializedPropertyAccessException while panelHost is still null.
     */
    fun getPanelHost(): FrameLayout {
        val host = panelHost as FrameLayout?
        if (host == null) {
            throw UninitializedPropertyAccessException("lateinit property panelHost has not been initialized")
        }
        return host
    }

    fun getScrimView(): View {
        val scrim = scrimView as View?
        if (scrim == null) {
            throw UninitializedPropertyAccessException("lateinit property scrimView has not been initialized")
        }
        return scrim
    }

    fun attachPanel(
        setupScrim: (View, HostActivity) -> Unit,
        onScrimClick: () -> Unit,
        createPanel: (FrameLayout) -> View,
    ): View {
        val host = owner as HostActivity

        // The transition is turned off and the window is laid out edge to edge before the overlay
        // layout is set.
        host.overridePendingTransition(0, 0)
        WindowCompat.setDecorFitsSystemWindows(host.window, false)
        val decorView = host.window.decorView
        ViewCompat.setOnApplyWindowInsetsListener(decorView, InsetsListener(7))

        // The content view must be set before the findViewById lookups below can find the scrim
        // and the panel host.
        host.setContentView(R.layout.activity_overlay)

        val scrim = host.findViewById<View>(R.id.scrim)
        scrimView = scrim
        setupScrim.invoke(getScrimView(), host)
        getScrimView().setOnClickListener(OverlayActionClickListener(1, onScrimClick))

        val frameLayout = host.findViewById<View>(R.id.panel_host)
        // The cast throws if the panel_host view is not a FrameLayout.
        panelHost = frameLayout as FrameLayout

        // Layout params are applied before createPanel runs, so the factory sees a host that is
        // already sized.
        applyPanelLayout()

        val panelRoot = createPanel.invoke(getPanelHost())
        getPanelHost().addView(panelRoot)

        // The animation starts only after the panel root has been added to the host.
        DockCardTransition.animateIn(getScrimView(), getPanelHost(), null, 28)

        OverlayStateHelper.onPanelOpened()

        return panelRoot
    }
}
