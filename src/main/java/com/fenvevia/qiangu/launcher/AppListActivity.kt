package com.fenvevia.qiangu.launcher

import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ResolveInfo
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.core.content.ContextCompat
import app.boot.AppListCallback
import app.boot.AppListOverlay
import app.dispatch.TaskDispatcher
import app.launcher.ui.AcTarget
import app.launcher.ui.AppListAdapter2
import app.launcher.ui.AppListHost
import app.launcher.ui.AppRepository
import app.launcher.ui.AppListHelper
import app.launcher.ui.AppListSnapshot
import app.launcher.ui.BackgroundExecutors
import app.launcher.ui.DialogHelper
import app.localmusic.MultiActionReceiver
import app.savedstate.HostActivity
import java.lang.ref.WeakReference

/**
 * The app drawer as an activity, used when the drawer overlay cannot be shown. It keeps the
 * launchable apps loaded and reloads them when a package is added, changed or removed.
 */
class AppListActivity : HostActivity(), AppListHost {
    /** The frame the drawer panel is shown in. */
    var panelContainer: ViewGroup? = null
    var panelVisible = false
    var panelShownBefore = false
    var panelStyle = 0

    var cachedApps: List<ResolveInfo>? = null
    var cacheValid = false

    /** Bumped by every load, so the result of an older load is dropped. */
    var loadGeneration = 0

    /** Marks when the newest load was shown; a new load starts it over. */
    inner class LoadTracker {
        @Volatile var completed = false
            private set

        fun reset() { completed = false }

        fun complete() { completed = true }
    }

    val loadTracker = LoadTracker()

    private var packageReceiver: MultiActionReceiver? = null

    /** The app grid in the frame (AppListCallback kind 1), built by the first finished load. */
    var gridView: View? = null
    private var gridAdapter: AppListAdapter2? = null
    private val repository by lazy { AppRepository(applicationContext) }

    fun isAlive(): Boolean = !isFinishing && !isDestroyed

    fun overlayRoot(): ViewGroup? = panelContainer

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        currentRef = WeakReference(this)
        val container = FrameLayout(this)
        panelContainer = container
        setContentView(container)
        val receiver = MultiActionReceiver(9, this)
        val filter = IntentFilter().apply {
            addAction(Intent.ACTION_PACKAGE_ADDED)
            addAction(Intent.ACTION_PACKAGE_CHANGED)
            addAction(Intent.ACTION_PACKAGE_REPLACED)
            addAction(Intent.ACTION_PACKAGE_REMOVED)
            addDataScheme("package")
        }
        ContextCompat.registerReceiver(this, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
        packageReceiver = receiver
        appLoader()
    }

    override fun onStart() {
        super.onStart()
        activityRef = WeakReference(this)
        if (!cacheValid) appLoader()
    }

    override fun onDestroy() {
        packageReceiver?.let { runCatching { unregisterReceiver(it) } }
        packageReceiver = null
        if (currentRef?.get() === this) currentRef = null
        if (activityRef?.get() === this) activityRef = null
        super.onDestroy()
    }

    /** Loads the app list off the UI thread; only the newest load is applied. */
    fun appLoader(): Int {
        val generation = ++loadGeneration
        loadTracker.reset()
        val app = applicationContext
        BackgroundExecutors.primaryExecutor.execute {
            val snapshot: AppListSnapshot = AppListHelper.reloadEntries(app)
            val apps = AppListHelper.queryLaunchableApps(app)
            runOnUiThread {
                if (generation != loadGeneration || !isAlive()) return@runOnUiThread
                cachedApps = apps
                cacheValid = snapshot.entries.isNotEmpty()
                if (gridView == null) {
                    currentTarget = AcTarget(apps)
                    gridView = (AppListCallback(this, 1).invoke(panelContainer) as View).also { TaskDispatcher(this, 21, it).run() }
                }
                refreshApps()
                loadTracker.complete()
            }
        }
        return generation
    }

    /** The app list the drawer shows now. */
    var currentTarget: AcTarget? = null

    /** Takes a freshly loaded app list and shows it. */
    fun applyTarget(target: AcTarget) {
        cachedApps = target.apps
        cacheValid = target.apps.isNotEmpty()
        refreshApps()
    }

    /** Shows the loaded apps in the drawer. */
    fun refreshApps() {
        if (!isAlive()) return
        AppListOverlay.refreshIfVisible(this)
        val grid = gridView ?: return
        gridAdapter = DialogHelper.bindGrid(this, this, grid, cachedApps.orEmpty(), AppListOverlay.iconExecutor,
            repository, AppListOverlay.getBackgroundColor(), { isAlive() }, gridAdapter)
    }

    /** An app was launched, uninstalled, hidden or renamed from the grid: the list is read again. */
    override fun refresh() {
        appLoader()
    }

    companion object {
        @JvmField var currentRef: WeakReference<AppListActivity>? = null
        @JvmField var activityRef: WeakReference<AppListActivity>? = null
    }
}
