/*
 * Carries out the launcher navigation bar's HOME and BACK buttons. goHome first skips when the
 * desktop is already in front with focus. Otherwise it passes a NavBarActionGate check and closes
 * the frontmost in-app screen (settings panel, app list or local music, in that order). Only if
 * none is resumed does it fall back to the system HOME action. goBack collapses the
 * instrument-cast center or the app list overlay before sending system BACK through the
 * accessibility service.
 */
package app.boot

import android.accessibilityservice.AccessibilityService
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.lifecycle.Lifecycle
import app.foreground.ForegroundAppMonitor
import app.launcher.nav.NavBarItem
import app.launcher.nav.NavBarActionGate
import app.localmusic.LocalMusicUtils
import app.log.Logger
import com.fenvevia.qiangu.launcher.LauncherNavBarAccessibilityService
import com.fenvevia.qiangu.launcher.MainActivity
import com.fenvevia.qiangu.launcher.instrumentnav.InstrumentCastModule
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

object SystemNavAction {
    @JvmField
    val executor: ExecutorService = Executors.newSingleThreadExecutor()
    @JvmField
    val mainHandler = Handler(Looper.getMainLooper())


    fun goHome(context: Context) {
        val applicationContext = context.applicationContext
        InstrumentCastModule.collapseCenterIfShowing()
        // The already-on-desktop shortcut is tried only outside multi-window mode and only when
        // none of the three in-app screens is resumed.
        if (!MainActivityLauncher.isInMultiWindowMode()) {
            val settingsPanel = LanguageManager.getActiveActivity()
            if (settingsPanel?.lifecycle?.currentState?.isAtLeast(Lifecycle.State.RESUMED) != true) {
                val visibleAppList = ActivityRegistry.getVisibleAppList()
                if (visibleAppList?.lifecycle?.currentState?.isAtLeast(Lifecycle.State.RESUMED) != true) {
                    val localMusic = LocalMusicUtils.getActiveActivity()
                    if (localMusic?.lifecycle?.currentState?.isAtLeast(Lifecycle.State.RESUMED) != true) {
                        val pkg = ForegroundAppMonitor.currentPackage
                        // A null or blank foreground package is treated like this app's own
                        // package name.
                        if (pkg == null || pkg.isBlank() || pkg == applicationContext.packageName) {
                            var mainActivity: MainActivity? = null
                            val ref = ActivityRegistry.mainActivityRef
                            if (ref != null) {
                                // A MainActivity that is finishing or destroyed is ignored, so the
                                // press falls through to the normal path.
                                val candidate = ref.get() as MainActivity?
                                if (candidate != null && !candidate.isFinishing && !candidate.isDestroyed) {
                                    mainActivity = candidate
                                }
                            }
                            // The shortcut needs both the desktop showing and window focus. A
                            // visible app list overlay is still hidden before returning.
                            if (mainActivity != null && mainActivity.isShowingDesktop() && mainActivity.hasWindowFocus()) {
                                if (AppListOverlay.overlayState.isVisible()) {
                                    AppListOverlay.hide(false)
                                }
                                Log.i("SystemNavAction", "home: already on desktop, skip")
                                return
                            }
                        }
                    }
                }
            }
        }
        // The gate is consulted only after the shortcut, so a press that ends in the shortcut
        // never takes the gate.
        if (!NavBarActionGate.tryAcquire(NavBarItem.HOME)) return
        val activeSettings = LanguageManager.getActiveActivity()
        // The resumed states are read again after the gate. The first resumed screen in the order
        // settings, app list, local music is closed, and nothing further happens.
        if (activeSettings == null || activeSettings.lifecycle.currentState < Lifecycle.State.RESUMED) {
            val activeAppList = ActivityRegistry.getVisibleAppList()
            if (activeAppList == null || activeAppList.lifecycle.currentState < Lifecycle.State.RESUMED) {
                val activeMusic = LocalMusicUtils.getActiveActivity()
                if (activeMusic == null || activeMusic.lifecycle.currentState < Lifecycle.State.RESUMED) {
                    if (AppListOverlay.overlayState.isVisible()) {
                        AppListOverlay.hide(false)
                    }
                    // System HOME is sent only when no in-app screen was closed. A false result,
                    // from a missing service or a failed call, is logged and the press ends there.
                    if (performGlobalAction2(AccessibilityService.GLOBAL_ACTION_HOME)) {
                        Log.i("SystemNavAction", "home: system HOME")
                        return
                    }
                    Log.w("SystemNavAction", "home: accessibility unavailable, skip")
                    val logger = Logger.instance
                    return
                }
                activeMusic.hide()
                Log.i("SystemNavAction", "home: hid local music")
                return
            }
            activeAppList.finish()
            Log.i("SystemNavAction", "home: hid app list")
            return
        }
        activeSettings.closePanel()
        Log.i("SystemNavAction", "home: hid settings")
    }

    @JvmStatic
    fun goBack(context: Context) {
        // A true result from collapseCenterIfShowing consumes the BACK press. The overlay is
        // hidden with true here, whereas goHome passes false.
        if (InstrumentCastModule.collapseCenterIfShowing()) return
        if (AppListOverlay.overlayState.isVisible()) {
            AppListOverlay.hide(true)
            return
        }
        if (!performGlobalAction2(AccessibilityService.GLOBAL_ACTION_BACK)) {
            Log.w("SystemNavAction", "back: accessibility unavailable, skip")
        }
    }

    @JvmStatic
    fun isAdbAuthorized(context: Context): Boolean {
        return context.getSharedPreferences("launcher_prefs", Context.MODE_PRIVATE)
            .getBoolean("local_adb_authorized", false)
    }

    @JvmStatic
    fun performGlobalAction2(action: Int): Boolean {
        val service = LauncherNavBarAccessibilityService.instance
            ?: return false
        // Exceptions from performGlobalAction are caught and logged, so the method returns false
        // both when the service is absent and when the call throws.
        val result = runCatching { service.performGlobalAction(action) }
        val failure = result.exceptionOrNull()
        if (failure != null) {
            Log.w("SystemNavAction", "performGlobalAction($action) failed: ${failure.message}")
        }
        return result.getOrDefault(false)
    }
}
