/*
 * Keeps the nav bar cover (CoverUtils) and the brightness panel (BrightnessControllerRef) in step
 * with whether the desktop is shown. setOverlayActive and setLauncherActive raise volatile flags,
 * and onWindowChanged raises one and pushes a refresh. refreshNavBarState consumes all the flags,
 * then drives ensureNavBarState for the cover and applyNavBarState for the panel. Refreshes run
 * inline on the main thread or are posted there.
 */
package app.launcher.nav

import android.content.Context
import android.os.SystemClock
import app.boot.CoverUtils
import app.boot.LauncherHelper
import app.boot.LauncherSystemBars
import app.statusbar.BrightnessControllerRef
import app.statusbar.StatusBarCover
import app.lyrics.IndexedRunnable

object NavBarController {
    /**
     * Bound to the main looper, so runnables posted here from any thread run on the UI thread.
     */
    val mainHandler = android.os.Handler(android.os.Looper.getMainLooper())

    @Volatile
    var navBarHidden = false

    @Volatile
    var navBarShown = false

    @Volatile
    var pendingRefresh = false

    @Volatile
    var pendingRestore = false

    fun refreshNavBarState(context: Context) {
        val appContext = context.applicationContext
        // Activity and flags are snapshotted before being cleared, so a raised flag is consumed by
        // this pass.
        val hadActiveCover = CoverUtils.isActive()
        val hadActivePanel = BrightnessControllerRef.isActive()
        val shouldEnsureCover = navBarHidden || pendingRefresh
        val shouldRestorePanel = navBarShown || pendingRestore
        pendingRefresh = false
        pendingRestore = false
        navBarHidden = false
        navBarShown = false

        // While a sync is pending, the sync runs first and only the side that is active afterwards
        // is updated; the raised flags are dropped.
        if (DisclaimerCallback.syncPending) {
            DisclaimerCallback.sync(appContext)
            if (CoverUtils.isActive()) {
                ensureNavBarState(appContext)
            }
            if (BrightnessControllerRef.isActive()) {
                applyNavBarState(appContext)
            }
            return
        }

        // A side is updated if it was flagged, was active before the call, or is active now; if
        // none of these holds, the call does no work.
        val needCoverUpdate = shouldEnsureCover || hadActiveCover || CoverUtils.isActive()
        val needPanelUpdate = shouldRestorePanel || hadActivePanel || BrightnessControllerRef.isActive()
        if (!needCoverUpdate && !needPanelUpdate) {
            return
        }
        if (needCoverUpdate) {
            ensureNavBarState(appContext)
        }
        if (needPanelUpdate) {
            applyNavBarState(appContext)
        }
    }

    fun onWindowChanged(context: Context) {
        if (DisclaimerCallback.onDesktop) {
            return
        }
        val appContext = context.applicationContext
        // setOverlayActive returns true only when navBarHidden changes from false to true, so
        // repeated window events cause one reset and refresh until refreshNavBarState or
        // setOverlayActive(false) clears the flag.
        if (shouldShowNavBar(appContext)) {
            if (DisclaimerCallback.isNavBarSuppressed(appContext)) {
                return
            }
            pendingRefresh = false
            if (setOverlayActive(true)) {
                CoverUtils.reset()
                dispatchUpdateOnMain()
            }
        }
    }

    fun shouldShowNavBar(context: Context): Boolean {
        val isVisible = LauncherSystemBars.isNavBarEnabled(context)
        if (!isVisible) {
            return false
        }
        if (!CoverUtils.isEnabled(context)) {
            return false
        }
        // For example, level 99 allows the nav bar and level 100 does not.
        return CoverUtils.getLevel(context) < 100
    }

    fun dispatchUpdate() {
        SystemClock.uptimeMillis()
        // On the main thread StatusBarCover refreshes inline; from any other thread
        // IndexedRunnable(15) is posted instead.
        if (android.os.Looper.myLooper() == android.os.Looper.getMainLooper()) {
            StatusBarCover.refresh()
        } else {
            mainHandler.post(IndexedRunnable(15))
        }
    }

    fun dispatchUpdateOnMain() {
        SystemClock.uptimeMillis()
        if (android.os.Looper.myLooper() == android.os.Looper.getMainLooper()) {
            LauncherHelper.refreshNavBar()
        } else {
            mainHandler.post(IndexedRunnable(16))
        }
    }

    fun ensureNavBarState(context: Context) {
        if (DisclaimerCallback.onDesktop) {
            if (DisclaimerCallback.syncPending) {
                if (DisclaimerCallback.syncReady) {
                    DisclaimerCallback.sync(context)
                    if (CoverUtils.isShowing()) {
                        return
                    }
                } else if (DisclaimerCallback.syncPending && DisclaimerCallback.coverSyncPending) {
                    CoverUtils.reset()
                    val appContext = context.applicationContext
                    if (!CoverUtils.isEnabled(appContext)) {
                        dispatchUpdateOnMain()
                    } else {
                        CoverUtils.forcedLevel = 100
                        dispatchUpdateOnMain()
                    }
                    return
                }
            }
            // This point is also reached when a pending sync was neither ready nor waiting on the
            // cover; the cover is shown only if it is not already showing.
            if (CoverUtils.isShowing()) {
                return
            }
            CoverUtils.show(context, NavBarTask.STOP_PICKER_A)
        } else {
            CoverUtils.reset()
            dispatchUpdateOnMain()
        }
    }

    /**
     * Mirrors ensureNavBarState for the brightness panel. Here the forced level 100 depends on
     * StatusBarCover being enabled, and refreshes go through dispatchUpdate.
     */
    fun applyNavBarState(context: Context) {
        if (DisclaimerCallback.onDesktop) {
            if (DisclaimerCallback.syncPending) {
                if (DisclaimerCallback.syncReady) {
                    DisclaimerCallback.sync(context)
                    if (BrightnessControllerRef.isShowing()) {
                        return
                    }
                } else if (DisclaimerCallback.syncPending && DisclaimerCallback.panelSyncPending) {
                    BrightnessControllerRef.reset()
                    val appContext = context.applicationContext
                    if (!StatusBarCover.isEnabled(appContext)) {
                        dispatchUpdate()
                    } else {
                        BrightnessControllerRef.forcedLevel = 100
                        dispatchUpdate()
                    }
                    return
                }
            }
            if (BrightnessControllerRef.isShowing()) {
                return
            }
            BrightnessControllerRef.show(context, NavBarTask.STOP_PICKER_C)
        } else {
            BrightnessControllerRef.reset()
            dispatchUpdate()
        }
    }

    /**
     * Returns true only when the value changes; clearing it also clears pendingRefresh.
     */
    fun setOverlayActive(active: Boolean): Boolean {
        if (navBarHidden == active) {
            return false
        }
        navBarHidden = active
        if (!active) {
            pendingRefresh = false
        }
        return true
    }

    /**
     * Uses the same change test for navBarShown; clearing it also drops pendingRestore.
     */
    fun setLauncherActive(active: Boolean): Boolean {
        if (navBarShown == active) {
            return false
        }
        navBarShown = active
        if (!active) {
            pendingRestore = false
        }
        return true
    }

    /**
     * False whenever StatusBarCover is disabled; otherwise true if the panel is enabled or its
     * level is below 100.
     */
    fun isCustomNavActive(context: Context): Boolean {
        if (!StatusBarCover.isEnabled(context)) {
            return false
        }
        if (BrightnessControllerRef.isEnabled(context)) {
            return true
        }
        return BrightnessControllerRef.getLevel(context) < 100
    }
}
