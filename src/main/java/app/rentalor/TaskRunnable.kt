/*
 * Runs one of many deferred jobs, chosen by kind, that read and write the shared state of other
 * objects. These include the engine re-poll, toast dismissal, lyric and nav-bar refresh, a voice
 * panel teardown, traffic-light start-up and location steps, desktop warm-up and a pending
 * launcher action. Most kinds first compare argument with their owner's current generation or
 * counter and do nothing on a mismatch. Changing that counter before the job runs therefore
 * cancels it. A few kinds instead pass argument on as data without any check.
 */
package app.rentalor

import android.util.Log
import androidx.lifecycle.Lifecycle
import app.boot.ComponentMonitor
import app.boot.DesktopWarmer
import app.boot.LauncherHelper
import app.boot.LauncherResumeTask
import app.boot.NavBarAcBridge
import app.boot.NavBarActionTask
import app.boot.OemLogger
import app.dock.pip.DelayedTaskRunnable
import app.cynetor.PeriodicTask
import app.launcher.ui.ToastHelper
import app.launcher.task.LauncherTask2
import app.lyrics.LyricWindowController
import app.lyrics.NavBarMode
import app.overlay2.ReleaseFlags
import app.steeringwheel.SwcVoiceAcPanel
import app.trafficlight.TrafficLightManager
import app.log.LogHelper
import com.fenvevia.qiangu.launcher.LauncherNavBarAccessibilityService
import com.fenvevia.qiangu.launcher.MainActivity
import com.fenvevia.qiangu.launcher.gearbox.GearboxCoreListener
import com.fenvevia.qiangu.launcher.instrumentnav.InstrumentCastCenterHost
import com.fenvevia.qiangu.launcher.pm2p5.Pm2p5StateBus
import com.fenvevia.qiangu.launcher.slope.SlopeStateBus

/**
 * Shared runnable: [kind] selects the task, [argument] is usually the generation
 * token that must still be current for the task to run.
 */
class TaskRunnable(val argument: Int, val kind: Int) : Runnable {

    /** Traffic-light callers pass a third flag, which none of the kinds reads. */
    constructor(argument: Int, kind: Int, @Suppress("UNUSED_PARAMETER") flag: Boolean) : this(argument, kind)

    override fun run() {
        when (kind) {

            // Posted by scheduleRebuild. The re-poll reaches the worker only if no bump happened
            // since posting and the monitor still has holders.
            0 -> {
                if (argument == EngineStateMonitor.generation &&
                    EngineStateMonitor.refCount.get() > 0
                ) {
                    EngineStateMonitor.worker.execute(LauncherTask2(12))
                }
            }

            1 -> {
                // Dismisses only if no later toast has changed the counter since this job was
                // created.
                if (argument == ToastHelper.dismissCount) {
                    ToastHelper.dismiss()
                }
            }

            // Kinds 2, 5, 6 and 7 hand argument on as a value, with no token check.
            2 -> {
                Pm2p5StateBus.notifyListeners(argument)
            }

            3 -> {
                // A job from an older ReleaseFlags generation does nothing at all.
                if (argument == ReleaseFlags.generation) {
                    val activity = LauncherHelper.mainActivityRef?.get() as MainActivity?
                    if (activity == null || activity.isFinishing || activity.isDestroyed) {
                        // With no live activity, only the nav-bar dismiss request is made.
                        LauncherHelper.requestNavBarDismiss()
                        return
                    }
                    if (activity.isHomeMode()) {
                        // refreshOnReturn is consumed here, so one setting causes at most one
                        // forced refresh.
                        val forced = activity.refreshOnReturn
                        activity.refreshOnReturn = false
                        val context = activity.applicationContext
                        // This is computed up front but used only when the desktop is not visible
                        // and resumed.
                        val showLyric =
                            LyricWindowController.isLyricWindowEnabled(context) &&
                                    LyricWindowController.getDisplayMode(context) == NavBarMode.Window
                        // The refresh happens only on screen: home mode, desktop visible and the
                        // lifecycle at least RESUMED.
                        if (activity.isHomeMode() && activity.isDesktopVisible() &&
                            activity.lifecycle.currentState.compareTo(Lifecycle.State.RESUMED) >= 0
                        ) {
                            LyricWindowController.scheduleRefresh(activity)
                            // An unforced run schedules a lyric refresh and requests a dismiss. A
                            // forced run refreshes clock, wallpaper and layout, then posts a
                            // resume task tied to the activity's current resumeToken and kept in
                            // pendingResumeTask.
                            if (!forced) {
                                LauncherHelper.requestNavBarDismiss()
                            } else {
                                activity.desktopClock?.onTimeTick()
                                activity.wallpaperController?.onResume()
                                activity.refreshLayout(false)
                                val resumeTask = LauncherResumeTask(activity.resumeToken, activity, 1)
                                activity.pendingResumeTask = resumeTask
                                activity.mainHandler.post(resumeTask)
                            }
                        } else {
                            if (showLyric) {
                                LyricWindowController.scheduleRefresh(context)
                            }
                            LauncherHelper.requestNavBarDismiss()
                        }
                    } else {
                        LauncherHelper.requestNavBarDismiss()
                    }
                }
            }

            4 -> {
                // This needs both the current generation and the active flag; the nav-bar service
                // step is skipped while its instance is null.
                if (argument == ReleaseFlags.generation && ReleaseFlags.active) {
                    LyricWindowController.stopLyricWindow()
                    val svcNav = LauncherNavBarAccessibilityService.instance
                    if (svcNav != null) {
                        svcNav.mainHandler.post(NavBarActionTask(16))
                    }
                    val activity = LauncherHelper.mainActivityRef?.get() as MainActivity?
                    if (activity != null &&
                        !activity.isFinishing &&
                        !activity.isDestroyed
                    ) activity.refreshDesktop()
                }
            }

            5 -> {
                GearboxCoreListener.forwardPark(argument)
            }

            6 -> {
                InstrumentCastCenterHost.drainPendingMoveOnMain(argument)
            }

            7 -> {
                SlopeStateBus.notifyListeners(argument)
            }

            8 -> {
                val currentGeneration = SwcVoiceAcPanel.generation
                // A different panel generation means this dismiss was superseded, so the current
                // panel is left untouched.
                if (argument != currentGeneration) {
                    Log.i(
                        "SwcVoiceAcPanel",
                        "dismiss skipped, superseded"
                    )
                    return
                }
                // The listener is removed and every panel reference is cleared before removeView,
                // so the state ends empty even if removal fails. A failure is only logged.
                NavBarAcBridge.removeStateListener(SwcVoiceAcPanel.acStateListener)
                val view = SwcVoiceAcPanel.overlayView
                val windowManager = SwcVoiceAcPanel.windowManager
                SwcVoiceAcPanel.overlayView = null
                SwcVoiceAcPanel.handleView = null
                SwcVoiceAcPanel.primaryText = null
                SwcVoiceAcPanel.secondaryText = null
                SwcVoiceAcPanel.windowManager = null
                SwcVoiceAcPanel.layoutParams = null
                SwcVoiceAcPanel.appContext = null
                if (view != null && windowManager != null) {
                    runCatching { windowManager.removeView(view) }
                        .onFailure { error ->
                            LogHelper.log(
                                "removeView: ",
                                error.message,
                                "SwcVoiceAcPanel"
                            )
                        }
                }
                Log.i("SwcVoiceAcPanel", "dismiss")
            }

            9 -> {
                // The job stops at the first missing piece: a stale generation, no last cross or
                // no result. Listeners are called only with a fresh result, which is stored first.
                if (argument != TrafficLightManager.generation) return
                val cross = TrafficLightManager.lastCross ?: return
                val result = TrafficLightManager.buildResult(cross) ?: return
                TrafficLightManager.lastResult = result
                for (listener in TrafficLightManager.listeners) {
                    listener(result)
                }
            }

            10 -> {
                val index = argument
                // The job clears its own slot first. It calls start() again only while native init
                // is not ready, and here argument is the attempt number shown in the log.
                TrafficLightManager.retryTask = null
                val context = TrafficLightManager.appContext ?: return
                if (!TrafficLightManager.nativeReady) {
                    Log.i("TrafficLightMon", "nativeInit retry $index/5")
                    TrafficLightManager.start(context)
                }
            }

            11 -> {
                // Each guard returns quietly: stale generation, no context, native not ready, no
                // location manager, or the gps provider disabled.
                if (argument != TrafficLightManager.generation) return
                val handleMain =
                    TrafficLightManager.mainHandler
                TrafficLightManager.appContext ?: return
                if (!TrafficLightManager.nativeReady) return
                val locationManager =
                    TrafficLightManager.locationManager ?: return
                if (!locationManager.isProviderEnabled("gps")) return
                // The worker job and the seed task are each posted only when none is already held,
                // so repeated runs do not stack them. The seed runs 1 s later on the main handler.
                if (TrafficLightManager.pendingTask == null) {
                    TrafficLightManager.cancelPending()
                    TrafficLightManager.ensureWorker()
                    val handler = TrafficLightManager.workerHandler
                    if (handler != null) {
                        val pending = DelayedTaskRunnable(17, handler)
                        TrafficLightManager.pendingTask = pending
                        handler.post(pending)
                    }
                }
                if (TrafficLightManager.seedTask == null) {
                    TrafficLightManager.cancelSeed()
                    val seedRunnable = PeriodicTask(3)
                    TrafficLightManager.seedTask = seedRunnable
                    handleMain.postDelayed(seedRunnable, 1000L)
                }
            }

            12 -> {
                // Location updates and the seed start only for the current traffic-light
                // generation and while a context is kept.
                if (argument != TrafficLightManager.generation) return
                val context = TrafficLightManager.appContext ?: return
                TrafficLightManager.startLocationUpdates(context)
                TrafficLightManager.scheduleSeed()
            }

            13 -> {
                // A stale warm-up result is dropped. Otherwise it is marked done and no longer in
                // progress before the component refresh and the log entry.
                if (argument != DesktopWarmer.generation.get()) return
                DesktopWarmer.done.set(true)
                DesktopWarmer.inProgress.set(false)
                ComponentMonitor.refresh()
                OemLogger.log("oem-no-component")
            }

            14 -> {
                val currentGeneration = ComponentMonitor.generation
                // The refresh runs only if no newer ComponentMonitor generation has replaced the
                // one this job was posted with.
                if (argument != currentGeneration) return
                ComponentMonitor.refresh()
            }

            else -> {
                // For any other kind, the stored action runs at most once and is cleared before
                // the call. runCatching swallows any exception it throws.
                if (argument != LauncherHelper.recycleCount) return
                val pending = LauncherHelper.pendingAction
                if (pending != null) {
                    LauncherHelper.pendingAction = null
                    runCatching { pending.invoke() }
                }
            }
        }
    }
}
