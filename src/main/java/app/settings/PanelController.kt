/*
 * Opens, switches and hides the settings panel. It picks one of three paths: the overlay session
 * held in panelState, the main activity's own settings panel, or a separate settings activity.
 * Most methods first check panelState's attached, visible and hiding flags. Navigation keeps at
 * most one delayed task on the main-thread handler, together with a sequence counter. Every hide
 * and every new navigation removes that task and raises the counter, so a delayed navigation
 * posted earlier carries an outdated id. hidePanel may first hand control to an upload exit
 * confirmation before it hides anything.
 */
package app.settings

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import app.boot.Analytics
import app.boot.AnalyticsEvent
import app.boot.AppContextHolder
import app.boot.LanguageManager
import app.boot.LauncherHelper
import app.boot.LauncherSystemBars
import app.boot.SystemBarPolicy
import app.fileimport.CustomFontManager
import app.fileimport.JourneyUiCallback
import app.widget.CheckBoxHelper
import app.launch.SettingsLaunchGuard
import app.launcher.ui.DockCardTransition
import app.launcher.ui.HubPanel
import app.launcher.ui.HubPanelMode
import app.launcher.ui.HubType
import app.launcher.ui.LauncherSettings
import app.launcher.ui.ToastHelper
import app.localmusic.LauncherTask
import app.localmusic.StateUpdateTask
import app.statusbar.StatusBarCover
import app.tasks.ui.UiActionRunnable
import com.fenvevia.qiangu.launcher.FileReceiveUploadService
import com.fenvevia.qiangu.launcher.R
import com.fenvevia.qiangu.launcher.SettingsPanelActivity
import overlay.OverlayShell

/**
 * Opens, navigates and hides the settings panel, either through the overlay shell
 * or through [SettingsPanelActivity].
 */
internal object PanelController {
    /**
     * The one overlay session that every method here reads. Its flags decide whether opening,
     * hiding and navigating act on it at all.
     */
    internal val panelState = OverlayShell(false, 3)
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * At most one delayed navigation is posted. navigateTo, hidePanel and runPendingNavigation
     * remove and clear it first, so only the latest one can stay on the handler.
     */
    var pendingTask: UiActionRunnable? = null

    /** The settings overlay's shell, as the resume code reads it. */
    val state: OverlayShell get() = panelState

    /** The main-thread handler the panel posts its navigation on. */
    val handler: Handler get() = mainHandler
    /**
     * Raised by every hide and every navigation. navigateTo passes the new value as the id of the
     * task it starts.
     */
    var sequence = 0

    /**
     * Returns null while the overlay is hidden, detached or hiding, or before its root has been
     * laid out with a nonzero size.
     */
    fun getAttachedContainer(): ViewGroup? {
        if (!panelState.attached || !panelState.visible || panelState.hiding) return null
        val root = panelState.rootView as? ViewGroup ?: return null
        return root.takeIf { it.isAttachedToWindow && it.width > 0 && it.height > 0 }
    }

    fun openPanel(context: Context, type: HubType, returnFocusView: View?) {
        // The throttle applies to every type except Extras. Extras is throttled only when the
        // effective mode is Hub.
        if (type != HubType.Extras || (HubPanelMode.activeMode ?: HubPanelMode.persistedMode) == HubPanel.Hub) {
            // Ignore repeated opens within 50 ms.
            synchronized(ClickThrottle.lock) {
                val elapsedRealtime = SystemClock.elapsedRealtime()
                // Example: two taps 30 ms apart. The second sees 30 < 50 and returns, and
                // lastOpenAt keeps the first tap's time.
                if (elapsedRealtime - ClickThrottle.lastOpenAt < 50L) return
                ClickThrottle.lastOpenAt = elapsedRealtime
            }
        }
        // The overlay path runs when the settings activity is not in use, or when the overlay is
        // already visible. Otherwise the code falls back to the in-activity panel or to launching
        // the activity.
        if (!LanguageManager.useSettingsActivity() || panelState.isVisible()) {
            LauncherSettings.postToSettingsActivity()
            Analytics.trackScreen(AnalyticsEvent.Settings)
            val source = context.applicationContext!!
            CheckBoxHelper.start(
                source, mainHandler,
                JourneyUiCallback(22, type),
                CallbackErrorTask(source, type, returnFocusView, 1),
            )
            return
        }
        val activity = LauncherHelper.mainActivity()?.takeIf { it.isUiReady() }
        // If the main activity's panel is already open, it only switches section, so no second
        // activity is started.
        if (activity != null && activity.settingsPanel().panelOpen) {
            activity.settingsPanel().showForNav(type)
            return
        }
        startSettingsActivity(context, type)
    }

    fun applyWindowStyle() {
        // Re-applies the overlay's system UI only while it is visible. The active activity's bar
        // flags are refreshed either way.
        if (panelState.visible) panelState.updateSystemUi()
        LanguageManager.getActiveActivity()?.let { Activity ->
            SystemBarPolicy.applyBarFlags(
                Activity.window, LauncherSystemBars.isPolicyDisabled(Activity), StatusBarCover.shouldShowCover(Activity),
            )
        }
    }

    fun hide(immediate: Boolean): Boolean {
        // Returns false when nothing is shown or hiding.
        if (!panelState.visible && !panelState.hiding) return false
        if (panelState.hiding) {
            // An immediate hide that arrives during a running hide is refused. A non-immediate one
            // restarts the animated hide and reports true.
            if (immediate) {
                return false
            }
            hidePanel(immediate = false)
            return true
        }
        hidePanel(immediate)
        return true
    }

    fun showIfReady(context: Context) {
        // Does nothing unless the overlay is both attached and visible.
        if (!panelState.attached || !panelState.visible) return
        mainHandler.runOnMainThread(LauncherTask(context.applicationContext, 7))
    }

    fun refreshOnMainThread(context: Context?) {
        LauncherHelper.clearFadingImage()
        Analytics.currentScreen = null
        val mainAv = LauncherHelper.mainActivity()
        mainAv?.settingsPanel()?.reloadIfNeeded()
        val appliedLaunch = HubPanelMode.activeMode ?: HubPanelMode.persistedMode
        // In Hub mode only the reload above is needed. Otherwise the task needs a context, taken
        // from the argument first and then from the main activity. With neither, nothing is
        // posted.
        if (appliedLaunch == HubPanel.Hub) return
        val live = context?.applicationContext
            ?: LauncherHelper.mainActivity()?.applicationContext
            ?: return
        mainHandler.runOnMainThread(LauncherTask(live, 8))
    }

    fun detachOverlay() {
        panelState.appContext?.let { appContext ->
            panelState.dismissView?.let { SettingsTheme.clearScrim(appContext, it) }
            panelState.rootView?.let { CustomFontManager.applyFontOnMainThread(it) }
        }
    }

    fun hidePanel(immediate: Boolean, uploadsConfirmed: Boolean = false) {
        val activity = LauncherHelper.mainActivity()?.takeIf { it.isUiReady() }
        val rootView = activity?.settingsPanel()?.rootView
        // While uploads are still running, the panel takes over the hide.
        if (!uploadsConfirmed && activity != null && rootView != null && FileReceiveUploadService.activeUploads.get() > 0) {
            activity.settingsPanel().transferGuard().confirmExit(rootView, false, HidePanelCallback(immediate, 0))
            return
        }
        LauncherHelper.clearFadingImage()
        pendingTask?.let(mainHandler::removeCallbacks)
        pendingTask = null
        // Raising the counter here leaves the id of any navigation started before this hide
        // behind.
        sequence += 1
        // Nothing was shown without the overlay's context, so there is nothing to hide then.
        val context = panelState.appContext ?: return
        panelState.hide(immediate, LauncherTask(context, 6))
    }

    fun navigateTo(type: HubType, returnFocusView: View?) {
        pendingTask?.let(mainHandler::removeCallbacks)
        pendingTask = null
        val id = ++sequence
        val activity = LauncherHelper.mainActivity()
        val settings = activity?.takeIf { it.isUiReady() }?.settingsPanel()
        // A rendered host is awaited only when the panel is missing, has no root or is not
        // initialized, and dock animations are enabled.
        val needsRenderedHost = (
            settings == null || settings.rootView == null || !settings.initialized2
            ) && DockCardTransition.isAnimEnabled(panelState.appContext)
        if (needsRenderedHost) {
            if (activity != null) {
                activity.settingsPanel().runWhenReady(PanelCallbacks.onHostReady)
            }
            // Example: with a focus view to return to, the navigation waits 120 ms; without one,
            // it waits 90 ms. runPendingNavigation can run it sooner.
            val delayMs = if (returnFocusView != null) 120L else 90L
            pendingTask = UiActionRunnable(id, type, 12).also { mainHandler.postDelayed(it, delayMs) }
            return
        }
        navigateNow(type, id)
    }

    /** A navigation that waits for the hub host runs now, instead of after its delay. */
    fun runPendingNavigation() {
        val task = pendingTask ?: return
        // Cleared and removed before running, so the same task cannot also fire later from the
        // handler.
        pendingTask = null
        mainHandler.removeCallbacks(task)
        task.run()
    }

    fun navigateNow(type: HubType, id: Int) {
        // Without the overlay's context there is no toast to show and nothing to hide, so it
        // returns.
        val context = panelState.appContext ?: return
        val activity = LauncherHelper.mainActivity()
        // When the UI is ready, the state update is queued until the panel is ready. Otherwise the
        // user sees the unavailable toast and the panel hides with animation.
        if (activity?.isUiReady() == true) {
            activity.settingsPanel().runWhenReady(StateUpdateTask(id, type, 2))
            return
        }
        val textValue = AppContextHolder.wrap(context).getString(R.string.settings_unavailable)
        ToastHelper.show(context, textValue, false)
        hidePanel(false)
    }

    fun applyMode(context: Context, mode: HubPanel) {
        // Both the active and the persisted mode are set, so later openPanel and
        // refreshOnMainThread calls read the new mode.
        HubPanelMode.activeMode = mode
        HubPanelMode.persistedMode = mode
        val session = panelState
        val activity = LauncherHelper.mainActivity()
        // A visible panel that is not hiding switches to Extras in place. While hiding, neither
        // branch runs and nothing opens.
        if (session.visible && !session.hiding && activity?.isUiReady() == true) {
            activity.settingsPanel().showForNav(HubType.Extras)
        } else if (!session.hiding) {
            openPanel(context, HubType.Extras, null)
        }
    }

    fun startSettingsActivity(context: Context, launchMode: HubType) {
        // The launch guard is opened before starting and ended whenever the start throws.
        SettingsLaunchGuard.beginSettingsLaunch()
        val started = runCatching {
            val settingsIntent = Intent(context.applicationContext, SettingsPanelActivity::class.java).apply {
                addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP or
                        Intent.FLAG_ACTIVITY_REORDER_TO_FRONT or Intent.FLAG_ACTIVITY_NO_ANIMATION,
                )
                // The section travels as the enum's name string.
                putExtra("com.fenvevia.qiangu.launcher.extra.SETTINGS_NAV", launchMode.name)
            }
            context.startActivity(settingsIntent)
            true
        }.onFailure {
            SettingsLaunchGuard.endSettingsLaunch()
        }.getOrDefault(false)
        if (!started) {
            SettingsLaunchGuard.endSettingsLaunch()
            ToastHelper.showRes(context, false, R.string.settings_unavailable)
        }
    }
}
