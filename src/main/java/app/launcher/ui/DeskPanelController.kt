package app.launcher.ui

import android.content.Context
import android.os.Handler
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.boot.AccessibilityEnabler
import app.boot.LauncherSystemBars
import app.settings.PanelController
import com.fenvevia.qiangu.launcher.MainActivity
import com.fenvevia.qiangu.launcher.R
import com.fenvevia.qiangu.launcher.SettingsPanelActivity
import app.widget.ToggleSwitch

/**
 * The settings hub of the desktop. The hub view lives in the settings overlay or in
 * SettingsPanelActivity; this controller keeps which page is wanted, whether the hub is open,
 * and runs the tasks that wait for the hub view to be attached.
 */
class DeskPanelController(val activity: MainActivity) {
    /** The hub content view while it is attached; null when the hub is closed. */
    var rootView: View? = null

    /** The hub is open on screen. */
    var panelOpen = false

    /** The hub view has been attached at least once since the desktop started. */
    var initialized2 = false

    /** The page the hub shows or opens on next. */
    var currentPage: HubType = HubType.BasicHub

    private val readyTasks = ArrayList<() -> Any?>()

    val context: Context get() = activity
    val handler: Handler get() = activity.mainHandler

    // Guard flags: each is raised while the hub changes a control or waits on a request, so the
    // listeners it triggers know the change is not the user's.
    var inProgress = false
    var busy = false
    var busy3 = false
    var blocked = false
    var checking = false
    var clickable = false
    var running = false
    var pending = false
    var pendingFlag = false
    var cancelled = false
    var isCancelled = false
    var changedThisPass = false
    var refreshPending2 = false
    var hubLoading = false
    var hubSelected = false
    var closeLoadingCanceled = false
    var ignoreAdbModeSwitch = false
    var ignoreCoverChange = false
    var backupOfferShowing = false
    var trafficLightEnableRequested = false
    var wasActive = false

    // What the open page shows, as last bound.
    var autoBrightnessEnabled = false
    var bluetoothVisible = false
    var cardVisible = false
    var darkThemeEnabled = false
    var gestureEnabled = false
    var hasCustomBoot = false
    var hasShortcutRow = false
    var hasWeatherOption = false
    var isOemDesktopBinding = false
    var isSearchPanelOpen = false

    /** The view [id] under [root], null when the page does not hold it. */
    fun findViewCached(root: View, id: Int): View? = root.findViewById(id)

    /** The switch of setting row [rowId] under [root]. */
    fun findSwitchView(root: View, rowId: Int): ToggleSwitch? =
        findViewCached(root, rowId)?.findViewById(R.id.switch_widget)

    /** Puts title and summary into setting row [rowId]; the whole row toggles its switch. */
    fun bindRow(root: View, rowId: Int, titleRes: Int, summaryRes: Int) {
        val row = findViewCached(root, rowId) ?: return
        row.findViewById<TextView>(android.R.id.title)?.setText(titleRes)
        row.findViewById<TextView>(android.R.id.summary)?.setText(summaryRes)
        val switch = row.findViewById<ToggleSwitch>(R.id.switch_widget) ?: return
        row.setOnClickListener { if (switch.isEnabled) switch.toggle() }
    }

    fun isShowing(): Boolean = panelOpen && rootView != null

    fun isSettingsVisible(): Boolean = isShowing() && rootView?.isShown == true

    /** Called by the hub host once its view is in place; queued tasks run now, in order. */
    fun attachView(root: View) {
        rootView = root
        initialized2 = true
        val tasks = ArrayList(readyTasks)
        readyTasks.clear()
        tasks.forEach { it() }
    }

    fun detachView() {
        rootView = null
        panelOpen = false
        activity.panelVisible = false
    }

    fun runWhenReady(action: () -> Any?) {
        if (rootView != null && initialized2) action() else readyTasks.add(action)
    }

    fun runWhenReady(task: Runnable) = runWhenReady { task.run() }

    /** The hub host is ready: tasks waiting for it run now. */
    fun dispatchPanelOpened() {
        initialized2 = true
        val root = rootView ?: return
        attachView(root)
    }

    /** Shows [type]: opens the hub on it, or switches page when the hub is already open. */
    fun showForNav(type: HubType) {
        currentPage = type
        if (!panelOpen) {
            PanelController.openPanel(activity, type, null)
        }
    }

    /** After a theme or language change the open hub is built again on the same page. */
    fun reloadIfNeeded() {
        if (panelOpen && rootView != null) {
            PanelController.navigateTo(currentPage, null)
        }
    }

    /**
     * Local ADB is authorised: the launcher's own nav bar replaces the car maker's and the nav
     * bar accessibility service is switched on.
     */
    fun applyAdbSetupDefaults() {
        val context: Context = activity.applicationContext
        activity.prefs().edit().putBoolean("oem_navbar_enabled", false).apply()
        AccessibilityEnabler.enable(context)
        LauncherSystemBars.refreshNavBarState(context)
    }

    companion object {
        /**
         * Puts the hub into [host] of [panelActivity] on [type]; [onShown] runs once the hub view
         * is attached.
         */
        @JvmStatic
        fun showHub(
            controller: DeskPanelController,
            type: HubType,
            panelActivity: SettingsPanelActivity,
            host: ViewGroup,
            onShown: () -> Any?
        ) {
            controller.currentPage = type
            controller.panelOpen = true
            controller.attachView(host)
            onShown()
        }
    }
}

typealias HubSettingsPanel = DeskPanelController
