/*
 * Shows the navigation-bar hide whitelist popup through the shared OverlayShell kept in
 * NavigationHelper. A non-zero mode only forwards to a mode-0 instance on the main thread. Mode 0
 * inflates, attaches and shows the overlay, then loads the app list on NavAppCache's executor. A
 * failed attach ends the call quietly. A show that returns false, or any thrown error, ends it
 * with the nav_menu_list_empty toast.
 */
package app.launcher.nav

import android.content.Context
import android.os.Looper
import app.boot.Analytics
import app.callback.ValueProvider
import app.launcher.ui.ActionRunnable
import app.launcher.ui.ToastHelper
import app.lyrics.IndexedRunnable
import com.fenvevia.qiangu.launcher.MainActivity
import com.fenvevia.qiangu.launcher.R
import kotlin.jvm.internal.Lambda
import app.log.Logger
import overlay.OverlayShell

class NavHideAction(
    private val context: Context,
    private val activity: MainActivity,
    private val mode: Int
) : Lambda<Any?>(0), ValueProvider {

    override fun invoke(): Any {
        val ctx = context
        if (mode != 0) {
            // Run the mode-0 action on the main thread
            val handler = NavigationHelper.mainHandler
            val runnable = NavHideAction(ctx, activity, 0)
            // The mode-0 copy shares this context and activity. On the main thread it runs at
            // once; otherwise it is posted to the front of the main queue so it runs before other
            // pending work.
            if (Looper.myLooper() === Looper.getMainLooper()) {
                runnable.invoke()
            } else {
                handler.postAtFrontOfQueue(ActionRunnable(15, runnable))
            }
            return Unit
        }

        // mode == 0
        try {
            val handler = NavigationHelper.mainHandler
            val popupInflater = NavInflaterFunction(ctx, 0)
            val helper = NavigationHelper.popupHelper

            helper.inflate(ctx, popupInflater, NavBarTask.HIDE_OVERLAY_A,
                SeatBarAction.INSTANCE_STATUS_ACTION)
            helper.onBackPressed = NavBarTask.HIDE_OVERLAY_B
            helper.onDismissed = NavBarTask.RESET_NAV_STATE_A

            // Color 0 is fully transparent, so the area behind the popup is not dimmed or tinted.
            helper.dismissView?.setBackgroundColor(0)

            // If attaching fails, nothing is set up or shown and no toast appears.
            if (!helper.attachToWindow(ctx, SeatBarAction.INSTANCE_CONTEXT_ACTION)) {
                return Unit
            }

            OverlayShell.updateLayoutParams(helper, ctx)
            NavigationHelper.setupPopupViews(activity)

            // A false result means the popup did not appear; the user gets the empty-list toast
            // instead of a blank overlay.
            val shown = helper.show(90L, null)
            if (!shown) {
                val btn = ToastHelper.handler
                ToastHelper.showResource(ctx, false, R.string.nav_menu_list_empty)
                return Unit
            }

            Analytics.instance.logUsage(helper.usingWindowManager)
            // The nav-app list is loaded off the main thread; kind 4 fills the shown popup and
            // keeps the list as NavigationHelper.pendingInfo.
            NavAppCache.executor.execute {
                // The cached snapshot is used when present; a new one is built only when
                // getSnapshot returns null.
                val snapshot = NavAppCache.getSnapshot(ctx) ?: NavAppCache.refreshSnapshot(ctx)
                SeatBarAction.INSTANCE_ALT_ACTION.invoke(Runnable { SeatBarAction.INSTANCE_REFRESH_ACTION.invoke(snapshot) })
            }
            NavigationHelper.mainHandler.post(IndexedRunnable(14))
        } catch (t: Throwable) {
            Logger.instance.w("NavHideAction", "Failed to show nav hide whitelist popup", t)
            val btn = ToastHelper.handler
            ToastHelper.showResource(ctx, false, R.string.nav_menu_list_empty)
        }
        return Unit
    }
}
