/*
 * Routes taps on navigation bar buttons to their actions, picking one branch by the actionId fixed
 * at construction. Most branches first ask NavBarActionGate.tryAcquire for their NavBarItem and do
 * nothing when it refuses. The rest-screen branch either dismisses the shared TimeOverlay kept in
 * ReleaseFlags.overlay or builds and attaches that overlay's window itself, fills its view fields,
 * and starts a ShowAnimation or calls show(). It then queues one TaskRunnable on the main thread
 * unless ReleaseFlags.scheduled is already set. Other branches hand off to NavBarController,
 * SystemNavAction, LauncherHelper or a background executor.
 */
package app.boot

import android.content.Context
import android.graphics.PixelFormat
import android.os.Looper
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import app.rentalor.TaskRunnable
import app.launcher.nav.NavBarItem
import app.launcher.nav.NavBarActionGate
import app.overlay2.ReleaseFlags
import app.overlay2.ShowAnimation
import app.overlay2.TimeOverlay
import app.overlay2.TimeOverlayCallbacks
import app.pip.DockVisibility
import app.pip.NavBarController
import app.settings.PermissionUtils
import app.launcher.ui.ToastHelper
import app.touch.TimeOverlayTouchListener
import com.fenvevia.qiangu.launcher.LauncherNavBarAccessibilityService
import com.fenvevia.qiangu.launcher.MainActivity
import com.fenvevia.qiangu.launcher.R

/**
 * Each button gets its own listener. owner supplies the Context for every branch, and any actionId
 * outside 0 to 8 falls through to opening the app list.
 */
class NavActionClickListener(
    @JvmField val owner: NavBarOverlay,
    @JvmField val actionId: Int,
) : View.OnClickListener {

    override fun onClick(v: View) {
        when (actionId) {
            0 -> {
                val appContext = owner.context
                LauncherHelper.openSettingsPanel(appContext, v)
            }
            1 -> {
                val overlay = owner
                // Id 1 toggles the rest screen, and a refused gate drops the tap without feedback.
                if (NavBarActionGate.tryAcquire(NavBarItem.REST_SCREEN)) {
                    val appContext = overlay.context
                    val service = LauncherNavBarAccessibilityService.instance
                    // The overlay window is created from the accessibility service, so without a
                    // live instance only a toast is shown.
                    if (service == null) {
                        ToastHelper.showResource(appContext, false, R.string.nav_accessibility_unavailable)
                    } else {
                        val current = ReleaseFlags.overlay
                        // A tap while the overlay is visible dismisses it, and the dismissing
                        // check keeps repeated taps from calling dismiss again mid-dismissal.
                        if (current != null && current.isShowing()) {
                            if (!current.dismissing) {
                                current.dismiss()
                            }
                        } else {
                            // The as? cast turns a missing or wrong-typed service into null, which
                            // is reported as an unavailable window instead of throwing.
                            val wm = (service.getSystemService(Context.WINDOW_SERVICE)) as? WindowManager
                            if (wm == null) {
                                ToastHelper.showResource(service, false, R.string.nav_overlay_window_unavailable)
                            } else {
                                // An existing but hidden overlay is reused. Only a newly built one
                                // gets the primary dismiss callback and is stored in
                                // ReleaseFlags.overlay for later taps.
                                val overlayAfter = current ?: TimeOverlay(service, wm).apply {
                                    onDismiss = TimeOverlayCallbacks.onDismissPrimary
                                    ReleaseFlags.overlay = this
                                }
                                // A reused overlay whose dismiss callback was cleared still ends
                                // up with one.
                                if (overlayAfter.onDismiss == null) {
                                    overlayAfter.onDismiss = TimeOverlayCallbacks.onDismissFallback
                                }
                                // Nothing to rebuild while the overlay is attached and not being dismissed.
                                var panelAlreadyHidden = false
                                // panelAlreadyHidden turns true only when shown is set, the root
                                // view has a parent and no dismissal is running. For example,
                                // shown=true with a detached root leaves it false and forces a
                                // rebuild.
                                run {
                                    val root = overlayAfter.rootView
                                    if (!overlayAfter.shown) return@run
                                    val rootAttached = root != null && root.parent != null
                                    if (overlayAfter.dismissing || !rootAttached) return@run
                                    panelAlreadyHidden = true
                                }
                                if (!panelAlreadyHidden) {
                                    // skipDismissCallback is set only around the removal, so
                                    // tearing down old views does not fire onDismiss. The finally
                                    // block restores it even if removeOverlay throws.
                                    overlayAfter.skipDismissCallback = true
                                    try {
                                        overlayAfter.removeOverlay()
                                    } finally {
                                        overlayAfter.skipDismissCallback = false
                                    }
                                    try {
                                        // The layout is inflated with a null parent because the
                                        // root becomes a window of its own through addView.
                                        val insetContext = AppContextHolder.wrap(overlayAfter.context)
                                        val root = LayoutInflater.from(insetContext)
                                            .inflate(R.layout.layout_system_overlay_click_ash, null)
                                        LanguageManager.applyLtrToView(root)
                                        val title = root.findViewById<View>(R.id.sysTitle)
                                        val subtitle = root.findViewById<View>(R.id.sysSubtitle)
                                        val footer = root.findViewById<View>(R.id.sysFooter)
                                        val bottom = root.findViewById<View>(R.id.sysBottom)
                                        val extra = root.findViewById<View>(R.id.sysExtra)
                                        val panel = root.findViewById<View>(R.id.sysPanel)
                                        val dateText = root.findViewById<TextView>(R.id.sysDate)
                                        val timeText = root.findViewById<TextView>(R.id.sysTime)
                                        val hintText = root.findViewById<TextView>(R.id.sysHint)
                                        // The window fills the screen and uses the accessibility
                                        // overlay window type, which goes with the service context
                                        // it is added through.
                                        val layoutParams = WindowManager.LayoutParams(
                                            WindowManager.LayoutParams.MATCH_PARENT,
                                            WindowManager.LayoutParams.MATCH_PARENT,
                                            WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY,
                                            904,
                                            PixelFormat.TRANSLUCENT,
                                        ).apply { gravity = Gravity.START or Gravity.TOP }
                                        // Params are adjusted before addView, so the window is
                                        // attached with them.
                                        ForceLandscape.applyToWindow(overlayAfter.context, layoutParams)
                                        root.setBackgroundColor(0)
                                        // Title and subtitle start far off-screen and the other
                                        // pieces invisible, so the first frame shows none of them
                                        // before ShowAnimation runs.
                                        title?.translationY = -10000.0f
                                        subtitle?.translationY = 10000.0f
                                        footer?.visibility = View.INVISIBLE
                                        bottom?.visibility = View.INVISIBLE
                                        extra?.visibility = View.INVISIBLE
                                        extra?.alpha = 0.0f
                                        extra?.scaleX = 1.0f
                                        // View fields are stored only after addView returns. If
                                        // any step throws, the catch below removes whatever the
                                        // overlay currently references.
                                        overlayAfter.windowManager.addView(root, layoutParams)
                                        overlayAfter.rootView = root
                                        overlayAfter.titleView = title
                                        overlayAfter.subtitleView = subtitle
                                        overlayAfter.footerView = footer
                                        overlayAfter.bottomView = bottom
                                        overlayAfter.extraView = extra
                                        overlayAfter.panel = panel
                                        overlayAfter.dateText = dateText
                                        overlayAfter.timeText = timeText
                                        overlayAfter.hintText = hintText
                                        // State flags are reset for a fresh showing, and
                                        // ShowAnimation is handed the generation value current at
                                        // its creation.
                                        overlayAfter.shown = true
                                        overlayAfter.dismissing = false
                                        overlayAfter.active = false
                                        overlayAfter.exiting = false
                                        overlayAfter.generation++
                                        root.setOnClickListener(null)
                                        root.setOnLongClickListener(null)
                                        root.isLongClickable = false
                                        // Click and long-click handlers are cleared so touches
                                        // reach only TimeOverlayTouchListener.
                                        root.setOnTouchListener(TimeOverlayTouchListener(1, overlayAfter))
                                        // Layouts lacking a title or subtitle skip the animation:
                                        // the panel is made fully opaque and show() runs directly.
                                        if (title == null || subtitle == null) {
                                            panel?.alpha = 1.0f
                                            overlayAfter.show()
                                        } else {
                                            // panel!! requires the layout to contain sysPanel
                                            // whenever title and subtitle exist, and throws
                                            // otherwise, which the catch below handles.
                                            panel!!.alpha = 0.0f
                                            root.setBackgroundColor(0)
                                            val generation = overlayAfter.generation
                                            // An empty mutable holder shared with ShowAnimation
                                            // for a ValueAnimator it may fill in.
                                            val envelopeBox = kotlin.jvm.internal.Ref.ObjectRef<android.animation.ValueAnimator?>()
                                            val anim = ShowAnimation(
                                                generation,
                                                overlayAfter,
                                                root,
                                                footer,
                                                bottom,
                                                extra,
                                                title,
                                                subtitle,
                                                envelopeBox,
                                            )
                                            // The overlay keeps a reference to the pending
                                            // animation, and postOnAnimation runs it on a later
                                            // animation frame, after the root is attached.
                                            overlayAfter.pendingAction = anim
                                            root.postOnAnimation(anim)
                                        }
                                    } catch (throwable: Throwable) {
                                        // Any failure while building or attaching rolls back the
                                        // window, shows a toast, resets ReleaseFlags and returns
                                        // before the scheduling step.
                                        overlayAfter.removeOverlay()
                                        ToastHelper.showResource(service, false, R.string.nav_overlay_window_unavailable)
                                        ReleaseFlags.resetState()
                                        return
                                    }
                                }
                                val flags = ReleaseFlags
                                // scheduled keeps a second task from being queued. scheduleCount
                                // is incremented first, so each TaskRunnable gets a fresh count,
                                // for example 2 becomes 3 and the task carries 3.
                                if (!flags.scheduled) {
                                    flags.scheduled = true
                                    flags.scheduleCount++
                                    val task = TaskRunnable(flags.scheduleCount, 4, false)
                                    // On the main thread the task runs inline, otherwise it is
                                    // posted to mainHandler.
                                    if (Looper.myLooper() == Looper.getMainLooper()) {
                                        task.run()
                                    } else {
                                        flags.mainHandler.post(task)
                                    }
                                }
                            }
                        }
                    }
                }
            }
            2 -> {
                val overlay = owner
                val launcherCtx = overlay.context
                val appCtx = launcherCtx

                // Ids 2 and 3 follow the same path and differ only in NavBarItem, DockVisibility
                // and which controller view reference is read. A null view is passed through as
                // is.
                if (NavBarActionGate.tryAcquire(NavBarItem.PIP_SINGLE)) {
                    NavBarController.applyDock(
                        appCtx,
                        DockVisibility.SINGLE,
                        NavBarController.singleView.get() as View?,
                    )
                }
            }
            3 -> {
                val overlay = owner
                val launcherCtx = overlay.context
                val appCtx = launcherCtx

                if (NavBarActionGate.tryAcquire(NavBarItem.PIP_DUAL)) {
                    NavBarController.applyDock(
                        appCtx,
                        DockVisibility.DUAL,
                        NavBarController.dualView.get() as View?,
                    )
                }
            }
            4 -> {
                // Back and home, ids 4 and 5, are delegated without a gate.
                SystemNavAction.goBack(
                    owner.context,
                )
            }
            5 -> {
                val overlay = owner
                SystemNavAction.goHome(
                    overlay.context,
                )
            }
            6 -> {
                val action = SystemNavAction
                // Id 6 has no gate. Its log message names it recents, and a false result only logs
                // a warning.
                if (!action.performGlobalAction2(3)) {
                    Log.w("SystemNavAction", "recents: accessibility unavailable, skip")
                }
            }
            7 -> {
                val overlay = owner
                val launcherCtx = overlay.context
                val action = SystemNavAction
                val appCtx = launcherCtx

                if (NavBarActionGate.tryAcquire(NavBarItem.SPLIT)) {
                    if (Analytics.isActive()) {
                        Analytics.report(false, true)
                    }
                    val appContext = appCtx.getApplicationContext()
                    // Split screen is refused with a toast while the controller reports pip as
                    // open.
                    if (NavBarController.pip.isOpen()) {
                        ToastHelper.showResource(appContext, false, R.string.pip_blocked_by_tastjc)
                        Log.i("SystemNavAction", "toggleSplitScreen: blocked while pip open")
                    } else {
                        // When already in multi-window mode, the desktop check is skipped and the
                        // action is sent even from the launcher.
                        val inMultiWindow = MainActivityLauncher.isInMultiWindowMode()
                        if (!inMultiWindow) {
                            val pkg = appContext.getPackageName()
                            // Prefer the tracked foreground package; otherwise judge by the launcher activity's state.
                            val foregroundPackage = PermissionUtils.foregroundPackage
                            // A recorded package counts as the launcher desktop when it equals
                            // this app's package. With a null or blank one, MainActivity must be
                            // alive, resumed and focused, and a cleared or finishing activity
                            // counts as not on the desktop.
                            val onLauncherDesktop = if (!foregroundPackage.isNullOrBlank()) {
                                foregroundPackage == pkg
                            } else {
                                val mainActivity = LauncherHelper.mainActivityRef?.get() as MainActivity?
                                if (mainActivity == null || mainActivity.isFinishing() || mainActivity.isDestroyed()) {
                                    false
                                } else {
                                    mainActivity.isResumed() && mainActivity.hasWindowFocus()
                                }
                            }
                            if (onLauncherDesktop) {
                                ToastHelper.showResource(appContext, false, R.string.split_blocked_on_launcher)
                                Log.i("SystemNavAction", "toggleSplitScreen: blocked on launcher desktop")
                                // return leaves onClick entirely, so the split action is never
                                // sent.
                                return
                            }
                        }
                        // A false result means the accessibility action could not be performed,
                        // which is only logged.
                        if (!action.performGlobalAction2(7)) {
                            Log.i("SystemNavAction", "toggleSplitScreen: accessibility action unavailable")
                        }
                    }
                }
            }
            8 -> {
                val overlay = owner
                val launcherCtx = overlay.context
                val action = SystemNavAction
                val appCtx = launcherCtx

                if (NavBarActionGate.tryAcquire(NavBarItem.ROTATE)) {
                    if (Analytics.isActive()) {
                        Analytics.report(false, true)
                    }
                    // Rotation work is handed to SystemNavAction's executor instead of running
                    // inside the click.
                    action.executor.execute(
                        BootReadyTask(appCtx, 25),
                    )
                }
            }
            else -> {
                // Every id not matched above opens the app list, passing the clicked view.
                val overlay = owner
                LauncherHelper.openAppList(
                    overlay.context,
                    v,
                )
            }
        }
    }
}
