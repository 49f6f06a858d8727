/*
 * Shows the app grid inside an overlay shell held in overlayState, and falls back to a separate
 * AppListActivity when the overlay cannot open. showOverlay either loads at once or posts a
 * deferred BootReadyTask. loadAndShow paints any cached entries, then reloadAppList starts an
 * async load whose result reaches applyAppList tagged with a generation number. Every reload and
 * every dismiss bumps showGeneration, so applyAppList drops results from a superseded load or from
 * an overlay already being hidden. While visible, a package-change receiver is kept registered,
 * and the HubActionListener callbacks open app details, rename entries or open device settings
 * through the current activity.
 */
package app.boot

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import app.launcher.ui.AcTarget
import app.launcher.ui.AppEntry
import app.launcher.ui.ActionRunnable
import app.launcher.ui.AppListAdapter2
import app.launcher.ui.AppListController
import app.launcher.ui.AppListHelper
import app.launcher.ui.AppListHost
import app.launcher.ui.AppRepository
import app.launcher.ui.DialogHelper
import app.launcher.ui.DockCardTransition
import app.launcher.ui.HubActionListener
import app.launcher.ui.LauncherSettings
import app.launcher.ui.ToastHelper
import app.localmusic.LauncherTask
import app.music.MultiEventReceiver
import overlay.OverlayShell
import app.launcher.LaunchGuard
import app.statusbar.AttachRetryTask
import app.tasks.TaskRunner
import com.fenvevia.qiangu.launcher.AppListActivity
import com.fenvevia.qiangu.launcher.MainActivity
import com.fenvevia.qiangu.launcher.R
import com.fenvevia.qiangu.launcher.instrumentnav.InstrumentCastModule
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

object AppListOverlay : HubActionListener, AppListHost {
    /** The callers' name for this object. */
    val instance: AppListOverlay get() = this
    /**
     * The deferred show posted by showOverlay, kept so a later show or dismiss can cancel it
     * before it runs.
     */
    var pendingShow: BootReadyTask? = null
    /**
     * Package-change receiver set by registerReceiver; null when none is registered, which makes
     * unregisterReceiver a no-op.
     */
    var receiver: MultiEventReceiver? = null

    // Incremented on every load and dismiss; results of an older load are dropped.
    var showGeneration = 0
    /**
     * The list last bound to the grid, compared by identity in applyAppList to skip rebinding an
     * unchanged list while hidden.
     */
    var lastAppList: AcTarget? = null
    /**
     * Cleared when a load begins and when the grid is bound.
     */
    var needsRefresh = false
    /**
     * True when the last showOverlay found no cached entries.
     */
    var noApps = false
    /**
     * Adapter returned by the last bindGrid call, passed back into the next one.
     */
    var iconBinding: AppListAdapter2? = null

    /**
     * Main-thread handler used for the deferred show, front-of-queue refreshes and attach retries.
     */
    val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Two worker threads handed to bindGrid for icon work, shared for the object's whole lifetime.
     */
    val iconExecutor: ExecutorService = Executors.newFixedThreadPool(2)
    val overlayState = OverlayShell(true, 1)

    /**
     * Built on first use, and only used when no live MainActivity supplies its own repository.
     */
    val repositoryProvider: Lazy<AppRepository> = lazy(OverlayFunctions.repositoryFactory)

    /**
     * Does nothing until the overlay has an app context; otherwise it clears the dismiss
     * backdrop's colour and releases the grid view.
     */
    fun clearOverlayViews() {
        val context = resolveContext() ?: return
        overlayState.dismissView?.setBackgroundColor(Color.TRANSPARENT)
        overlayState.customView?.let { DialogHelper.releaseGrid(context, it) }
    }

    /**
     * Starts AppListActivity unless the list is already showing. The LaunchGuard flags and a 3000
     * ms window on the uptime clock are set before startActivity so they cover the activity
     * switch; for example, at uptime 10000 the guard lasts until 13000.
     */
    fun notifyOpenFailed(context: Context) {
        if (LauncherHelper.isAppListShowing()) return
        LaunchGuard.suppressResume = true
        LaunchGuard.suppressStop = true
        LaunchGuard.guardUntil = SystemClock.uptimeMillis() + 3000L
        // The result is true only if startActivity returned; any exception turns it into a
        // failure.
        val result = runCatching {
            val intent = Intent(context.applicationContext, AppListActivity::class.java).apply {
                addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK or
                        Intent.FLAG_ACTIVITY_SINGLE_TOP or
                        Intent.FLAG_ACTIVITY_REORDER_TO_FRONT or
                        Intent.FLAG_ACTIVITY_NO_ANIMATION
                )
            }
            context.startActivity(intent)
            true
        }
        if (result.exceptionOrNull() != null) {
            LaunchGuard.reset()
        }
        // getOrDefault(false) is false exactly when the block threw, so the error toast appears
        // only on a failed start.
        if (!result.getOrDefault(false)) {
            LaunchGuard.reset()
            ToastHelper.showResource(context, false, R.string.applist_error_open)
        }
    }

    /** Opens the app list as its own activity, the way a failed overlay falls back. */
    fun launchAppList(overlay: AppListOverlay, context: Context) = overlay.notifyOpenFailed(context)

    /**
     * Cancels any queued deferred show first, so at most one is pending. With cached apps it loads
     * at once. With none it shows a loading toast, and if dock card animation is enabled it waits
     * 120 ms when anchored to a view, or 90 ms otherwise, before the BootReadyTask runs.
     */
    fun showOverlay(context: Context, anchor: View? = null) {
        pendingShow?.let { mainHandler.removeCallbacks(it) }
        pendingShow = null

        // Prefers the helper's cache, then DialogHelper's; an empty app list counts the same as no
        // cache.
        val cached = AppListHelper.getCachedEntries(context) ?: DialogHelper.cachedApps
        val hasCachedApps = cached != null && cached.apps.isNotEmpty()
        noApps = !hasCachedApps
        if (!hasCachedApps) {
            ToastHelper.showResource(context, false, R.string.applist_loading)
        }

        val shouldDefer = !hasCachedApps && DockCardTransition.isAnimEnabled(context)
        if (shouldDefer) {
            val delayMs = if (anchor != null) 120L else 90L
            val runnable = BootReadyTask(context, 0)
            pendingShow = runnable
            mainHandler.postDelayed(runnable, delayMs)
            return
        }

        loadAndShow(context)
    }

    /**
     * Uses the repository of a live MainActivity that is neither finishing nor destroyed, else the
     * lazily built fallback.
     */
    fun getRepository(): AppRepository {
        val activity = (LauncherHelper.activityRef?.get() as? MainActivity)
            ?.takeUnless { it.isFinishing || it.isDestroyed }
        return activity?.appRepository ?: repositoryProvider.value
    }

    /**
     * Returns whether a dismiss was started, and does nothing while app details are launching.
     * While the shell is hiding, visible or not, only a non-forced call dismisses again,
     * non-immediately, and a forced call returns false. When visible and not hiding, force makes
     * the dismiss immediate. When neither visible nor hiding it returns false.
     */
    fun hide(force: Boolean): Boolean {
        if (DialogHelper.detailsLaunching) return false
        if (!overlayState.visible) {
            return if (overlayState.hiding) {
                if (force) {
                    return false
                }
                dismissOverlay(immediate = false)
                true
            } else {
                false
            }
        }

        if (overlayState.hiding) {
            if (!force) {
                dismissOverlay(immediate = false)
                return true
            }
            return false
        }

        dismissOverlay(immediate = force)
        return true
    }

    /**
     * Needs both the app context and the content layout. A custom view already in that layout and
     * holding the grid recycler is just made visible. Otherwise a fresh grid is inflated, set up,
     * and replaces every child of the content layout.
     */
    fun bindGridView() {
        val context = overlayState.appContext ?: return
        val container = overlayState.contentLayout ?: return
        val existing = overlayState.customView
        // Only a view that holds the grid is reused; the first view the overlay inflates does not.
        val gridView = existing?.takeIf { it.parent === container }?.findViewById<RecyclerView>(R.id.filter_grid_recycler)
        if (gridView != null) {
            gridView.visibility = View.VISIBLE
            return
        }

        val view = DialogHelper.inflateGrid(getOverlayContext(context), container, false)
        DialogHelper.setupGrid(view, getOverlayContext(context), OverlayFunctions.gridSetup)
        val content = overlayState.contentLayout
        if (content != null) {
            content.removeAllViews()
            content.addView(view)
            overlayState.customView = view
        }

        view.findViewById<RecyclerView>(R.id.filter_grid_recycler)
        needsRefresh = false
    }

    /**
     * Cancels a deferred show and bumps showGeneration before hiding, so a load result arriving
     * later fails the generation check in applyAppList.
     */
    fun dismissOverlay(immediate: Boolean) {
        pendingShow?.let { mainHandler.removeCallbacks(it) }
        pendingShow = null
        showGeneration++
        InstrumentCastModule.dismissRunningAppMenu()
        overlayState.hide(immediate, OverlayFunctions.afterHide)
    }

    /**
     * Falls back to the overlay's app context when null is passed, and throws
     * IllegalStateException if neither yields a UI context, so call it only once the shell has an
     * app context.
     */
    fun getOverlayContext(context: Context?): Context {
        val source = context ?: overlayState.appContext
        val resolved = if (source == null) null else UiContexts.peekUiContext(source)
        return checkNotNull(resolved) { "AppListOverlay not prepared" }
    }

    fun resolveContext(): Context? {
        val app = overlayState.appContext ?: return null
        return UiContexts.peekUiContext(app)
    }

    /** The list is read again after an app was uninstalled, hidden or renamed. */
    override fun refresh() = reloadAppList()

    /**
     * Claims a new generation and passes it to the load both directly and inside IndexedFunction,
     * so the finished result can be matched against showGeneration. Returns without loading when
     * the shell has no app context.
     */
    fun reloadAppList() {
        val context = overlayState.appContext ?: return
        val gen = showGeneration + 1
        showGeneration = gen
        DialogHelper.loadApps(
            gen,
            OverlayFunctions.loadStart,
            OverlayFunctions.loadFinish,
            AppListFunctions.entryFilter,
            AppListHelper.loadExecutor,
            LauncherTask(context, 20),
            AppListFunctions.entrySorter,
            LauncherTask(context, 21),
            LauncherTask(context, 22),
            IndexedFunction(gen, 3),
            LauncherTask(context, 23)
        )
    }

    /**
     * Runs only while attached and visible. On the main thread the refresh runs now; from other
     * threads it jumps to the front of the main queue.
     */
    fun refreshIfVisible(context: Context) {
        if (!overlayState.attached || !overlayState.visible) return
        val app = context.applicationContext
        val refresh = LauncherTask(app, 24)
        if (Looper.myLooper() == Looper.getMainLooper()) {
            refresh.invoke()
        } else {
            mainHandler.postAtFrontOfQueue(ActionRunnable(15, refresh))
        }
    }

    /**
     * Opens the system app-details screen for the trimmed package name. detailsLaunching makes
     * hide() refuse during the launch, and reopenAfterDetails records whether the overlay was
     * showing. If the launch throws, both flags are cleared and the overlay is reopened if it had
     * been visible.
     */
    override fun onKeySelected(packageName: String) {
        val pkg = packageName.trim()
        if (pkg.isEmpty()) return
        val context = AppListController.currentActivity()
        if (context == null) {
            val fallback = resolveContext() ?: return
            val message = fallback.getString(R.string.applist_error_open_app_settings)
            ToastHelper.showText(fallback, message, false)
            return
        }
        val wasVisible = overlayState.visible
        DialogHelper.detailsLaunching = true
        DialogHelper.reopenAfterDetails = wasVisible
        if (wasVisible) {
            dismissOverlay(immediate = false)
        }
        val result = runCatching {
            val intent = Intent("android.settings.APPLICATION_DETAILS_SETTINGS")
            // For example, package com.example.app gives the URI package:com.example.app.
            intent.data = Uri.fromParts("package", pkg, null)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        }
        if (result.isFailure) {
            DialogHelper.detailsLaunching = false
            DialogHelper.reopenAfterDetails = false
            ToastHelper.showResource(context, false, R.string.applist_error_open_app_settings)
            if (wasVisible) {
                reopenOverlay()
            }
        }
    }

    /**
     * Renaming needs a current activity; without one, a toast reports the failure when a UI
     * context exists, and nothing is renamed.
     */
    override fun onKeyValueChanged(packageName: String, appLabel: String) {
        val host = AppListController.currentActivity()
        if (host == null) {
            val context = resolveContext() ?: return
            val message = context.getString(R.string.applist_error_save_alias)
            ToastHelper.showText(context, message, false)
            return
        }
        AppListController.renameApp(host, appLabel, packageName, AppListFunctions.renameCallback)
    }

    /**
     * Requires a custom view. Binding errors are logged and swallowed; because the assignment is
     * skipped, iconBinding keeps the previous adapter.
     */
    fun bindIcons(list: List<*>) {
        val view = overlayState.customView ?: return
        val context = getOverlayContext(overlayState.appContext)
        try {
            iconBinding = DialogHelper.bindGrid(
                context,
                this,
                view,
                list,
                iconExecutor,
                getRepository(),
                getBackgroundColor(),
                OverlayFunctions.labelProvider,
                iconBinding
            )
        } catch (e: Throwable) {
            Log.e("BydAppList", "bindOrUpdateGridOnly failed", e)
        }
    }

    /**
     * Disables quick nav when it is active, then dismisses the overlay.
     */
    override fun onShow() {
        if (LauncherSettings.isQuickNavActive()) {
            LauncherSettings.quickNavDisabled = true
        }
        dismissOverlay(immediate = false)
    }

    /**
     * Opens device settings from the current activity, or shows an error toast when there is none.
     */
    override fun onHide() {
        val host = AppListController.currentActivity()
        if (host != null) {
            AppListController.openDeviceSettings(host)
            return
        }
        val context = resolveContext() ?: return
        val message = context.getString(R.string.applist_error_open_device_setting)
        ToastHelper.showText(context, message, false)
    }

    /**
     * Paints cached entries under the current generation first, then starts a fresh load that
     * takes the next generation, and queues an attach retry on the main thread. Cached items that
     * are not AppEntry are dropped when the list is rebuilt.
     */
    fun loadAndShow(context: Context) {
        needsRefresh = false
        val cached = AppListHelper.getCachedEntries(context) ?: DialogHelper.cachedApps
        if (cached != null && cached.apps.isNotEmpty()) {
            applyAppList(AcTarget(cached.entries.mapNotNull { (it as? AppEntry)?.info }), showGeneration)
        }
        reloadAppList()
        mainHandler.post(AttachRetryTask(18))
    }

    /**
     * Black before the overlay has a context; otherwise the theme's text colour.
     */
    fun getBackgroundColor(): Int {
        val context = overlayState.appContext ?: return Color.BLACK
        return LauncherHelper.getThemeTextColor(context)
    }

    /**
     * Ignores stale generations and runs only once the shell has a root view and a context. A new
     * list object is always rebound; the same object is rebound only while visible. Example: load
     * 5 finishes after a dismiss raised showGeneration to 6, so it is dropped. Unregistering
     * before registering keeps at most one receiver.
     */
    fun applyAppList(appList: AcTarget, generation: Int) {
        if (generation != showGeneration) return
        if (overlayState.rootView == null) return
        val context = overlayState.appContext ?: return
        bindGridView()

        if (lastAppList !== appList) {
            bindIcons(appList.apps)
            lastAppList = appList
        } else if (overlayState.visible) {
            bindIcons(appList.apps)
        }
        OverlayShell.updateLayoutParams(overlayState, context)
        if (overlayState.visible) {
            unregisterReceiver()
            registerReceiver()
        }
    }

    /**
     * Uses the shell's app context, else the live MainActivity's application context, and gives up
     * if neither exists. notifyOpenFailed is the fallback handed to runWithFallback.
     */
    fun reopenOverlay() {
        val context = overlayState.appContext ?: run {
            val activity = (LauncherHelper.activityRef?.get() as? MainActivity)
                ?.takeUnless { it.isFinishing || it.isDestroyed }
            activity?.applicationContext
        } ?: return
        TaskRunner.runWithFallback(context, mainHandler, ::notifyOpenFailed, OverlayOpenTask(1, context, null))
    }

    /**
     * Listens for package added, removed, changed and replaced broadcasts; these carry package:
     * URIs, hence the data scheme. On API 33 and later the receiver is registered as not exported.
     * Registration failures are swallowed.
     */
    private fun registerReceiver() {
        val context = overlayState.appContext ?: return
        val listener = MultiEventReceiver(8)
        receiver = listener
        val filter = IntentFilter().apply {
            addAction(Intent.ACTION_PACKAGE_REMOVED)
            addAction(Intent.ACTION_PACKAGE_ADDED)
            addAction(Intent.ACTION_PACKAGE_CHANGED)
            addAction(Intent.ACTION_PACKAGE_REPLACED)
            addDataScheme("package")
        }
        runCatching {
            if (Build.VERSION.SDK_INT >= 33) {
                context.registerReceiver(
                    listener,
                    filter,
                    Context.RECEIVER_NOT_EXPORTED
                )
            } else {
                context.registerReceiver(listener, filter)
            }
        }
    }

    /**
     * Ignores a failing unregister, for example one already removed, and always clears the field
     * afterwards.
     */
    fun unregisterReceiver() {
        val context = overlayState.appContext ?: return
        val listener = receiver ?: return
        runCatching { context.unregisterReceiver(listener) }
        receiver = null
    }

}
