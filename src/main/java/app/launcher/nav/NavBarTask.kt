/*
 * Groups seventeen shared no-argument tasks in one class; each instance runs one branch of invoke,
 * picked by its kind. Most branches act on state in NavAppPicker, NavigationHelper, NavBarOverlay
 * and LauncherHelper and return Unit. READ_OPEN_COUNT returns an Int and IS_OVERLAY_SHOWN returns
 * a Boolean, so callers must cast the Any? result. Several kinds share a body: 1 and 3, 2 and 4,
 * and 9 and 10; kinds 5 to 8 and 13 all call setPopupVisible(true).
 */
package app.launcher.nav

import app.boot.LauncherHelper
import app.boot.NavBarOverlay
import app.launcher.ActivityLauncher
import app.launcher.ui.DialogHelper
import app.statusbar.StatusBarCover

/**
 * [NavBarTask] `() -> Any?` 实例集合：
 * - REFRESH_PICKER：picker 弹窗显示中时同步夜间模式并刷新 adapter
 * - STOP_PICKER_A/C：[DisclaimerCallback.stopPicker]
 * - STOP_PICKER_B/D：[StatusBarCover.refreshBackground]
 * - HIDE_OVERLAY_A/B/C/D、SHOW_OVERLAY：[NavigationHelper.setPopupVisible]`(true)`
 * - RESET_NAV_STATE_A/B：清空导航弹窗状态并递增 refCount
 * - READ_OPEN_COUNT：返回当前 refCount
 * - IS_OVERLAY_SHOWN：`visible && !hiding`
 * - HIDE_OVERLAY_E：弹窗可见时重新挂载并恢复弹出内容
 * - RUN_FLOW_A/B：跑 [StatusBarCover.refresh] / [LauncherHelper.refreshNavBar]
 */
class NavBarTask private constructor(
    private val kind: Int,
) : () -> Any? {

    override fun invoke(): Any? {
        when (kind) {
            0 -> {
                val dialog = NavAppPicker.pickerDialog
                // Refreshes only while the picker dialog is showing and its navigator has not been
                // garbage-collected. The night-mode sync runs before the adapter is told to
                // redraw.
                if (dialog != null && dialog.isShowing()) {
                    val navigator = NavAppPicker.pickerActivityRef.get()
                    if (navigator != null) {
                        LauncherHelper.syncDesktopNightMode(navigator.activity)
                        NavAppPicker.pickerAdapter?.notifyDataSetChanged()
                    }
                }
                return Unit
            }
            1 -> {
                DisclaimerCallback.stopPicker()
                return Unit
            }
            2 -> {
                StatusBarCover.refreshBackground()
                return Unit
            }
            3 -> {
                DisclaimerCallback.stopPicker()
                return Unit
            }
            4 -> {
                StatusBarCover.refreshBackground()
                return Unit
            }
            5 -> {
                NavigationHelper.setPopupVisible(true)
                return Unit
            }
            6 -> {
                NavigationHelper.setPopupVisible(true)
                return Unit
            }
            7 -> {
                NavigationHelper.setPopupVisible(true)
                return Unit
            }
            8 -> {
                NavigationHelper.setPopupVisible(true)
                return Unit
            }
            9 -> {
                // Resets the navigation popup. If the activity is still live, its overlay
                // controller is told the popup closed. Then refCount goes up by one, and the
                // pending info, adapter and popup helper are cleared.
                NavBarOverlay.pendingRequest = null
                val activity = LauncherHelper.mainActivityRef?.get()
                    ?.takeIf { !it.isFinishing && !it.isDestroyed }
                if (activity != null) {
                    activity.overlayController().onNavPopupClosed()
                }
                // READ_OPEN_COUNT reads this counter: starting from 2, one reset makes it return
                // 3.
                NavigationHelper.refCount++
                NavigationHelper.pendingInfo = null
                NavigationHelper.appAdapter = null
                NavigationHelper.popupHelper.reset()
                return Unit
            }
            10 -> {
                NavBarOverlay.pendingRequest = null
                val activity = LauncherHelper.mainActivityRef?.get()
                    ?.takeIf { !it.isFinishing && !it.isDestroyed }
                if (activity != null) {
                    activity.overlayController().onNavPopupClosed()
                }
                NavigationHelper.refCount++
                NavigationHelper.pendingInfo = null
                NavigationHelper.appAdapter = null
                NavigationHelper.popupHelper.reset()
                return Unit
            }
            11 -> return NavigationHelper.refCount
            12 -> {
                val popup = NavigationHelper.popupHelper
                // Returns false while a visible popup is still hiding.
                return popup.visible && !popup.hiding
            }
            13 -> {
                NavigationHelper.setPopupVisible(true)
                return Unit
            }
            14 -> {
                val popup = NavigationHelper.popupHelper
                // Does nothing unless the popup is visible.
                if (popup.visible) {
                    // With a live activity, the popup views are set up again. Without one, the
                    // stored application context is used to clear the dismiss view's background
                    // and re-theme the custom view. The task stops if there is no stored context
                    // either.
                    var activity = LauncherHelper.mainActivityRef?.get()
                        ?.takeIf { !it.isFinishing && !it.isDestroyed }
                    if (activity != null) {
                        NavigationHelper.setupPopupViews(activity)
                    } else {
                        val fallbackContext = popup.appContext ?: return Unit
                        popup.dismissView?.setBackgroundColor(0)
                        popup.customView?.let { DialogHelper.applyTheme(fallbackContext, it) }
                    }
                    val pending = NavigationHelper.pendingInfo
                    if (pending != null) {
                        // Reattaching the list needs an activity, so the reference is read again,
                        // and the task stops if it still yields none.
                        if (activity == null) {
                            activity = LauncherHelper.mainActivityRef?.get()
                                ?.takeIf { !it.isFinishing && !it.isDestroyed }
                                ?: return Unit
                        }
                        val customView = popup.customView
                        if (customView != null) {
                            // Passes in the current adapter and stores the one that comes back.
                            // SHOW_OVERLAY is handed over as a callback.
                            NavigationHelper.appAdapter = ActivityLauncher.attachAdapter(
                                activity,
                                customView,
                                pending.apps,
                                SHOW_OVERLAY,
                                NavPopupFunction(activity, 2),
                                NavigationHelper.appAdapter,
                            )
                        }
                    }
                }
                return Unit
            }
            // Kind 15 only. Every other kind not listed above, which here means 16, refreshes the
            // nav bar.
            15 -> { StatusBarCover.refresh(); return Unit }
            else -> { LauncherHelper.refreshNavBar(); return Unit }
        }
    }

    companion object {
        /**
         * Each instance holds only its kind, so one shared object per kind serves every caller.
         */
        val REFRESH_PICKER = NavBarTask(0)

        val STOP_PICKER_A = NavBarTask(1)
        val STOP_PICKER_B = NavBarTask(2)
        val STOP_PICKER_C = NavBarTask(3)
        val STOP_PICKER_D = NavBarTask(4)

        val HIDE_OVERLAY_A = NavBarTask(5)
        val HIDE_OVERLAY_B = NavBarTask(6)
        val HIDE_OVERLAY_C = NavBarTask(7)
        val HIDE_OVERLAY_D = NavBarTask(8)

        val RESET_NAV_STATE_A = NavBarTask(9)
        val RESET_NAV_STATE_B = NavBarTask(10)

        val READ_OPEN_COUNT = NavBarTask(11)
        val IS_OVERLAY_SHOWN = NavBarTask(12)
        val SHOW_OVERLAY = NavBarTask(13)
        val HIDE_OVERLAY_E = NavBarTask(14)
        val RUN_FLOW_A = NavBarTask(15)
        val RUN_FLOW_B = NavBarTask(16)
    }
}
