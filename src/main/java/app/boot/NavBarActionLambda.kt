/*
 * Implements thirty zero-argument actions in one lambda class, each picked by a fixed index and
 * exposed as a shared instance ACTION_0 to ACTION_29. The lower indices read or tear down the
 * app-list overlay state held in AppListOverlay. The middle indices return boot-time holders and
 * executors. Indices 19 and up drive climate controls through NavBarAcBridge. Each guarded AC
 * write first passes prepareWrite and derives its target from the cached value, so one press flips
 * the current state instead of setting a fixed one.
 */
package app.boot

import android.util.Log
import app.callback.ValueProvider
import com.fenvevia.qiangu.launcher.ac.CoreLifecycleCoordinator
import com.fenvevia.qiangu.launcher.ac.nav.NavBarAcCompressor
import com.fenvevia.qiangu.launcher.ac.nav.NavBarAcControlMode
import com.fenvevia.qiangu.launcher.ac.nav.NavBarAcCycle
import com.fenvevia.qiangu.launcher.ac.nav.NavBarAcDefrost
import com.fenvevia.qiangu.launcher.ac.nav.NavBarAcVentilation
import com.fenvevia.qiangu.launcher.ac.nav.NavBarAcWrite
import com.fenvevia.qiangu.launcher.ac.nav.NavBarAcZone
import java.util.concurrent.Executors
import kotlin.jvm.internal.Lambda
import app.launcher.ui.CacheCleaner
import app.launcher.ui.LauncherHandlers

/**
 * arity is passed straight to Lambda, and every companion instance uses 0. index is fixed at
 * construction and alone chooses the branch taken in invoke.
 */
class NavBarActionLambda(arity: Int, val index: Int) : Lambda<Any?>(arity), ValueProvider {
    override fun invoke(): Any? {
        return when (index) {
            // Returns a Boolean rather than Unit, so callers must treat the result by index: true
            // once the overlay has a root view.
            0 -> AppListOverlay.overlayState.rootView != null

            // Three indices share one branch, so each of them dismisses the overlay with the same
            // argument.
            1, 2, 3 -> {
                AppListOverlay.dismissOverlay(true)
                Unit
            }

            4 -> {
                // Index 8 returns this counter, so each run of this branch changes what index 8
                // reports, for example from 3 to 4.
                AppListOverlay.showGeneration += 1
                AppListOverlay.needsRefresh = false
                LauncherHandlers.resetView(AppListOverlay.overlayState.customView)
                // Clearing the session ends the analytics tracking tied to this overlay showing.
                Analytics.activeSession = null
                Unit
            }

            5 -> {
                AppListOverlay.dismissOverlay(true)
                Unit
            }

            6 -> {
                val appContext = AppListOverlay.overlayState.appContext
                // require throws IllegalArgumentException with this message when no context has
                // been stored yet, so a CacheCleaner is only built after the overlay was prepared.
                require(appContext != null) { "AppListOverlay not prepared" }
                CacheCleaner(appContext)
            }

            // Runs the same steps as index 4, including the generation bump.
            7 -> {
                AppListOverlay.showGeneration += 1
                AppListOverlay.needsRefresh = false
                LauncherHandlers.resetView(AppListOverlay.overlayState.customView)
                Analytics.activeSession = null
                Unit
            }

            8 -> AppListOverlay.showGeneration
            // True only while the overlay is shown and not in the middle of hiding; a visible
            // overlay that is hiding reports false.
            9 -> AppListOverlay.overlayState.visible && !AppListOverlay.overlayState.hiding

            10 -> {
                val overlay = AppListOverlay.overlayState
                // Nothing is redrawn while hidden. When shown, the rows and the custom view both
                // take the launcher's current background colour.
                if (overlay.visible) {
                    val launcher = AppListOverlay.instance
                    AppListOverlay.clearOverlayViews()
                    // With no cached app list the rows are left as they are, but the custom view
                    // below is still recoloured.
                    AppListOverlay.lastAppList?.let { list ->
                        AppListOverlay.iconBinding?.updateRows(list.apps, launcher.getBackgroundColor())
                    }
                    overlay.customView?.let {
                        LauncherHandlers.applyColor(it, launcher.getBackgroundColor())
                    }
                }
                Unit
            }

            11, 12 -> {
                AppListOverlay.dismissOverlay(true)
                Unit
            }

            // Returns whatever the holder contains, with no null check.
            13 -> BootLaunchAppTask.reclaimed.get()
            14 -> DesktopWarmer.holder.get()
            15, 16 -> {
                // Connecting comes before the nav sync request, so the sync is asked for only
                // after a connection attempt has been started.
                CoreLifecycleCoordinator.connectAsyncIfNeeded()
                LauncherHelper.requestNavSync()
                Unit
            }

            // Each call builds a new single-thread executor, which the caller then owns and must
            // shut down.
            17 -> Executors.newSingleThreadExecutor(BootThreadFactory(0))
            18 -> {
                // The reset runs under ExecutorHolder.lock, so it cannot interleave with other
                // code that holds the same lock.
                synchronized(ExecutorHolder.lock) {
                    ExecutorHolder.reset()
                }
                Unit
            }

            19 -> {
                // This is also the DEFAULT action, which checks the link inline.
                NavBarAcBridge.refreshIfConnected()
                Unit
            }

            20 -> {
                if (NavBarAcBridge.prepareWrite()) {
                    // The value is inverted: a compressor that is on yields mode 0, and one that
                    // is off yields mode 1.
                    val mode = if (NavBarAcCompressor.INSTANCE.isOn(NavBarAcBridge.cachedCompressor)) 0 else 1
                    NavBarAcBridge.writeCompressorMode(mode, force = false)
                }
                Unit
            }

            21 -> {
                // Raises the wind step by one; the bridge decides how the step is bounded.
                NavBarAcBridge.adjustWind(1)
                Unit
            }

            22 -> {
                if (NavBarAcBridge.prepareWrite()) {
                    val target = NavBarAcCycle.INSTANCE.toggleTarget(NavBarAcBridge.cachedCycle)
                    NavBarAcBridge.writeCycleMode(target, force = false)
                }
                Unit
            }

            23 -> {
                if (NavBarAcBridge.prepareWrite()) {
                    val target = NavBarAcDefrost.INSTANCE.toggleTarget(NavBarAcBridge.cachedFrontDefrost)
                    // The first argument 1 goes with the front cached state here, and 2 goes with
                    // the rear one below.
                    NavBarAcBridge.writeDefrostState(1, target, force = false)
                }
                Unit
            }

            24 -> {
                if (NavBarAcBridge.prepareWrite()) {
                    val target = NavBarAcDefrost.INSTANCE.toggleTarget(NavBarAcBridge.cachedRearDefrost)
                    NavBarAcBridge.writeDefrostState(2, target, force = false)
                }
                Unit
            }

            25 -> {
                if (NavBarAcBridge.prepareWrite()) {
                    val target = NavBarAcVentilation.INSTANCE.toggleTarget(NavBarAcBridge.cachedVentilation)
                    NavBarAcBridge.writeVentilationState(target, force = false)
                }
                Unit
            }

            26 -> {
                if (NavBarAcBridge.prepareWrite()) {
                    val target = NavBarAcControlMode.INSTANCE.toggleTarget(NavBarAcBridge.cachedControlMode)
                    // The write is sent only when the toggled target is valid and differs from the
                    // cache, so an unchanged value causes no call to the client.
                    if (NavBarAcControlMode.INSTANCE.isValid(target) && target != NavBarAcBridge.cachedControlMode) {
                        try {
                            NavBarAcWrite.writeSetControlMode(
                                NavBarAcBridge.getClient(),
                                target,
                                WriteResultHandler(WriteCallbackFactory(target, 2)),
                            )
                        } catch (t: Throwable) {
                            // Any throwable from building or sending the write is caught, so a
                            // failed write never escapes invoke.
                            Log.w("NavBarAcBridge", "sendWrite(controlMode)", t)
                            // Re-reading the state after a failure brings the cached control mode
                            // back in line with the device.
                            NavBarAcBridge.refreshState("write:controlMode")
                        }
                    }
                }
                Unit
            }

            27 -> {
                if (NavBarAcBridge.prepareWrite()) {
                    val target = NavBarAcZone.INSTANCE.toggleTarget(NavBarAcBridge.cachedZoneMode)
                    // Follows the same guard as the control-mode write: the zone target must be
                    // valid and must differ from the cached zone mode.
                    if (NavBarAcZone.INSTANCE.isValid(target) && target != NavBarAcBridge.cachedZoneMode) {
                        try {
                            NavBarAcWrite.writeSetTemperatureControlMode(
                                NavBarAcBridge.getClient(),
                                target,
                                WriteResultHandler(WriteCallbackFactory(target, 5)),
                            )
                        } catch (t: Throwable) {
                            Log.w("NavBarAcBridge", "sendWrite(zone)", t)
                            // The refresh reason string tells this failure apart from the
                            // control-mode one.
                            NavBarAcBridge.refreshState("write:zone")
                        }
                    }
                }
                Unit
            }

            28 -> {
                // Sends the opposite of the cached power flag, so the result depends on the cache
                // being current.
                NavBarAcBridge.writePower(!NavBarAcBridge.acPowerOn)
                Unit
            }

            else -> {
                // Catches every index not listed above; among the companion instances only
                // ACTION_29 lands here, lowering the temperature by one step.
                NavBarAcBridge.adjustTemp(-1)
                Unit
            }
        }
    }

    /**
     * The instances are built once and shared, so callers reuse them rather than allocating one
     * per use.
     */
    companion object {
        val ACTION_0 = NavBarActionLambda(0, 0)
        val ACTION_1 = NavBarActionLambda(0, 1)
        val ACTION_2 = NavBarActionLambda(0, 2)
        val ACTION_3 = NavBarActionLambda(0, 3)
        val ACTION_4 = NavBarActionLambda(0, 4)
        val ACTION_5 = NavBarActionLambda(0, 5)
        val ACTION_6 = NavBarActionLambda(0, 6)
        val ACTION_7 = NavBarActionLambda(0, 7)
        val ACTION_8 = NavBarActionLambda(0, 8)
        val ACTION_9 = NavBarActionLambda(0, 9)
        val ACTION_10 = NavBarActionLambda(0, 10)
        val ACTION_11 = NavBarActionLambda(0, 11)
        val ACTION_12 = NavBarActionLambda(0, 12)
        val ACTION_13 = NavBarActionLambda(0, 13)
        val ACTION_14 = NavBarActionLambda(0, 14)
        val ACTION_15 = NavBarActionLambda(0, 15)
        val ACTION_16 = NavBarActionLambda(0, 16)
        val ACTION_17 = NavBarActionLambda(0, 17)
        val ACTION_18 = NavBarActionLambda(0, 18)
        val ACTION_19 = NavBarActionLambda(0, 19)
        val ACTION_20 = NavBarActionLambda(0, 20)
        val ACTION_21 = NavBarActionLambda(0, 21)
        val ACTION_22 = NavBarActionLambda(0, 22)
        val ACTION_23 = NavBarActionLambda(0, 23)
        val ACTION_24 = NavBarActionLambda(0, 24)
        val ACTION_25 = NavBarActionLambda(0, 25)
        val ACTION_26 = NavBarActionLambda(0, 26)
        val ACTION_27 = NavBarActionLambda(0, 27)
        val ACTION_28 = NavBarActionLambda(0, 28)
        val ACTION_29 = NavBarActionLambda(0, 29)

        /** The fallback when the AC bootstrap thread cannot start: the link is checked inline. */
        val DEFAULT: NavBarActionLambda get() = ACTION_19
    }
}
