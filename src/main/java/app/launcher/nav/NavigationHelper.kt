/*
 * Shared state and entry points for the navigation-bar hide whitelist overlay. startNavHide checks
 * for a live MainActivity, logs an analytics event and runs NavHideAction on the main thread. That
 * action shows the single popupHelper overlay, whose content view refreshPopup and setupPopupViews
 * then fill with the app list, the title and the close button. appAdapter is kept between
 * refreshes and passed back to ActivityLauncher.attachAdapter along with the apps of the latest
 * snapshot.
 */
package app.launcher.nav

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import app.boot.Analytics
import app.boot.AnalyticsEvent
import app.boot.LauncherHelper
import app.callback.ValueProvider
import app.launcher.ui.ActionRunnable
import app.launcher.ui.DialogHelper
import app.launcher.ui.ToastHelper
import app.localmusic.LauncherTask
import com.fenvevia.qiangu.launcher.MainActivity
import com.fenvevia.qiangu.launcher.R
import app.launcher.ActivityLauncher
import overlay.OverlayShell

object NavigationHelper {
    @JvmField var appAdapter: app.launcher.nav.AppListAdapter? = null
    @JvmField var pendingInfo: NavAppPickerSnapshot? = null
    @JvmField val mainHandler: Handler = Handler(Looper.getMainLooper())
    /**
     * A single instance for the process, so every show, hide and refresh acts on the same overlay.
     */
    @JvmField val popupHelper: OverlayShell = OverlayShell(false, 2)
    /**
     * Incremented on each setPopupVisible call.
     */
    @JvmField var refCount: Int = 0

    fun refreshPopup(activity: MainActivity, pending: NavAppPickerSnapshot) {
        // Returns without doing anything when the overlay has no content view yet.
        val contentView = popupHelper.customView ?: return
        appAdapter = ActivityLauncher.attachAdapter(
            activity,
            contentView,
            pending.apps,
            NavBarTask.SHOW_OVERLAY,
            NavPopupFunction(activity, 1),
            appAdapter
        )
        setupPopupViews(activity)
    }

    fun setupPopupViews(activity: MainActivity) {
        // Falls back to the activity itself when the overlay holds no context.
        val ctx = popupHelper.appContext ?: activity
        val contentView = popupHelper.customView ?: return
        popupHelper.dismissView?.setBackgroundColor(0)
        DialogHelper.applyTheme(ctx, contentView)

        val titleView = contentView.findViewById<TextView>(R.id.title)
        if (titleView != null) {
            titleView.setText(R.string.nav_hide_whitelist_title)
            titleView.setTextColor(LauncherHelper.getThemeTextColor(activity))
        }

        val subtitle = contentView.findViewById<TextView>(R.id.subtitle)
        if (subtitle != null) {
            subtitle.visibility = View.GONE
        }

        val closeBtn = contentView.findViewById<ImageButton>(R.id.btn_close)
        if (closeBtn != null) {
            closeBtn.setOnClickListener(NavClickListener(0))
        }
    }

    @JvmStatic
    fun setPopupVisible(visible: Boolean) {
        refCount++
        val listener = NavBarTask.RESET_NAV_STATE_B
        popupHelper.hide(visible, listener)
    }

    fun refreshIfReady(context: Context) {
        // The refresh runs only while the overlay is both attached and visible; otherwise the call
        // does nothing and nothing is queued for later.
        if (popupHelper.attached && popupHelper.visible) {
            val action = LauncherTask(context.getApplicationContext(), 5)
            val handler = mainHandler
            // Runs at once on the main thread; otherwise it is posted ahead of other queued work.
            if (Looper.myLooper() === Looper.getMainLooper()) {
                action.invoke()
            } else {
                handler.postAtFrontOfQueue(ActionRunnable(15, action))
            }
        }
    }

    fun startNavHide(context: Context) {
        val ref = LauncherHelper.mainActivityRef
        var activity: MainActivity? = null
        if (ref != null) {
            val candidate = ref.get()
            // The activity is taken from the weak reference only while it is alive. Otherwise the
            // user gets the empty-list toast and nothing is shown.
            if (candidate != null && !candidate.isFinishing && !candidate.isDestroyed) {
                activity = candidate
            }
        }
        if (activity == null) {
            val toastHandler = ToastHelper.handler
            ToastHelper.showResource(context, false, R.string.nav_menu_list_empty)
            return
        }

        // When DialogHelper refuses, the call returns silently, with no toast and no analytics
        // event.
        if (!DialogHelper.canShowNavHide(activity)) {
            return
        }

        val instance = Analytics.instance
        instance.logEvent(AnalyticsEvent.NavHideWhitelist)

        val appContext = context.getApplicationContext()
        val handler = mainHandler
        val navHideAction: ValueProvider = NavHideAction(appContext, activity, 1)
        // Comparing with the main handler's looper gives the same result as checking for the main
        // thread.
        if (handler.looper === Looper.myLooper()) {
            navHideAction.invoke()
        } else {
            handler.post(ActionRunnable(14, navHideAction))
        }
    }
}
