/*
 * Runs one of several self-rescheduling UI and service loops, picked by kind, against a target
 * that is cast to the type that kind expects. Each branch checks its own flags first and posts
 * itself again on the target's handler only while they hold, so a loop stops when a flag is
 * cleared or this runnable is removed. A target of the wrong type for its kind throws a cast
 * exception when the runnable runs. Intervals range from about one frame for the hold step to 30
 * seconds for the journey cards.
 */
package app.dock.pip

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Handler
import android.os.SystemClock
import android.text.TextUtils
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.view.animation.AnimationUtils
import android.view.inputmethod.InputMethodManager
import app.boot.BootExecutors
import app.boot.NavBarBootCoordinator
import app.dispatch.MathUtils
import app.launcher.ActivityLauncher
import app.cards.DesktopCardType
import app.cards.DesktopCardVisibility
import app.launcher.nav.AccessibilityState
import app.launcher.nav.AdbState
import app.launcher.nav.SystemStatusPanel
import androidx.core.content.ContextCompat
import app.launcher.ui.DispatchTask
import app.launcher.ui.JourneyCardController
import app.launcher.ui.JourneyStatsPanel
import app.launcher.ui.NavBarStatusController
import app.launcher.ui.ViewToggleController
import app.localmusic.PlaybackHolder
import app.velnovik.NavBarSpectrumController
import app.velnovik.NavBarSpectrumPrefs
import app.overlay2.TimeOverlay
import app.support.LogUtils
import app.trafficlight.DeviceInfoFactory
import app.trafficlight.DisplayStatus
import app.trafficlight.TrafficLightManager
import app.launcher.ui.MusicCoverController
import com.fenvevia.qiangu.launcher.LauncherNavBarAccessibilityService
import com.fenvevia.qiangu.launcher.MainActivity
import com.fenvevia.qiangu.launcher.R
import com.fenvevia.qiangu.launcher.equalizer.EqualizerKeepAliveService
import com.fenvevia.qiangu.launcher.localmusic.LocalMusicPlaybackService
import com.xlsyn.light.LightHandler
import java.util.Date

/** Delayed/periodic task runnable; [kind] selects the task that runs on [target]. */
class DelayedTaskRunnable(val kind: Int, val target: Any) : Runnable {
    override fun run() {
        when (kind) {
            0 -> { // equalizer keep-alive re-apply loop
                val svc = target as EqualizerKeepAliveService
                // This loop has no flag of its own. Turning the equalizer off ends it on the next
                // pass, at most 20 seconds later.
                if (!EqualizerEngine.isEnabled(svc)) {
                    svc.stopSelf()
                } else {
                    EqualizerEngine.reapply(svc)
                    svc.handler.postDelayed(this, 20_000L)
                }
            }
            1 -> { // local music playback ticker
                val svc = target as LocalMusicPlaybackService
                // A non-empty snapshot means state is published and the ticker runs every 500 ms.
                // With an empty snapshot it only saves the position and wakes every 8 seconds.
                val hadPlaying = PlaybackHolder.snapshot.isNotEmpty()
                if (hadPlaying) svc.publishState(true)
                // The position is saved on every pass, including the last one after playback has
                // stopped.
                svc.savePlaybackPosition(false)

                val p = svc.player
                // A null or released player, or one not playing, ends the ticker.
                if (p != null && !p.released && p.isPlaying) {
                    val delay = if (hadPlaying) 500L else 8_000L
                    svc.handler.postDelayed(this, delay)
                }
            }
            3 -> { // JourneyCardController periodic update
                val controller = target as JourneyCardController
                // The ticking flag and an active activity are both required. If either is false
                // the loop ends without posting again, so a restart needs a fresh post.
                if (controller.ticking && controller.activity.isActive()) {
                    controller.update(controller.lastState)
                    controller.activity.handler.postDelayed(this, 30_000)
                }
            }
            4 -> { // NavBarStatusController poll; faster while connecting
                val controller = target as NavBarStatusController
                if (controller.active) {
                    val visible = DesktopCardVisibility.isVisible(
                        controller.host as MainActivity,
                        DesktopCardType.STATUS_STRIP,
                    )
                    // If the status strip card is hidden, the controller hides and the poll ends
                    // without posting again.
                    if (!visible) {
                        controller.hide()
                    } else {
                        controller.refresh()
                        val activity = controller.host as MainActivity
                        // The state is ON while the accessibility service instance exists.
                        // Otherwise it is CONNECTING while boot coordination is connecting, and
                        // OFF in all other cases.
                        val live = when {
                            LauncherNavBarAccessibilityService.instance != null -> AdbState.ON
                            NavBarBootCoordinator.isConnecting() -> AdbState.CONNECTING
                            else -> AdbState.OFF
                        }
                        // If either the live state or the launcher's accessibility state is
                        // CONNECTING, the poll runs every 400 ms. Otherwise it runs every 5
                        // seconds.
                        val connecting = live == AdbState.CONNECTING ||
                            ActivityLauncher.connectionState(activity) == AccessibilityState.CONNECTING
                        (controller.handler as Handler).postDelayed(
                            this,
                            if (connecting) 400L else 5_000L,
                        )
                    }
                }
            }
            5 -> { // JourneyStatsPanel periodic update
                val panel = target as JourneyStatsPanel
                // While the panel and its host are both active, the panel's current stats are
                // rendered every 30 seconds on the host handler.
                if (panel.active && panel.host.isActive()) {
                    val dynamic = panel.uiCallback
                    // With no source the loop stops without updating, even while active.
                    if (dynamic != null) {
                        panel.renderStats(panel.stats)
                        panel.host.handler.postDelayed(this, 30_000)
                    }
                }
            }
            6 -> { // ViewToggleController press-and-hold step
                val controller = target as ViewToggleController
                if (controller.scheduled && controller.activity.isActive()) {
                    // With no pending target the step ends without posting again, even while it is
                    // scheduled.
                    val fadeView = controller.pendingTarget
                    if (fadeView != null) {
                        // Elapsed time is measured from lastUpdate on the uptime clock, so changes
                        // to the wall clock do not affect it.
                        val elapsed = SystemClock.uptimeMillis() - controller.lastUpdate
                        // t is elapsed over the hold time, clamped to [0,1]. For example 250 ms
                        // into a 500 ms hold gives 0.5.
                        val t = MathUtils.clampFloat(elapsed.toFloat() / controller.longPressDelay, 0f, 1f)
                        controller.updateLabel()
                        // State is cleared and the pending step removed before the repaint, so
                        // the step cannot also fire for this hold.
                        if (t >= 1f) {
                            controller.scheduled = false
                            controller.pendingTarget = null
                            controller.activity.uiHandler.removeCallbacks(this)
                            controller.applyEnabled()
                            // The final state is applied to the view captured before pendingTarget
                            // was cleared.
                            controller.applyState(fadeView, controller.checked)
                        } else {
                            // 16 ms is about one frame per step.
                            controller.activity.uiHandler.postDelayed(this, 16)
                        }
                    }
                }
            }
            8 -> { // SystemStatusPanel background poll
                val panel = target as SystemStatusPanel
                // The poll runs only while the pending flag is set. The work itself runs on the
                // boot executor as DispatchTask kind 12, while this runnable only keeps the 5
                // second schedule on the panel handler.
                if (panel.pending.get()) {
                    try {
                        BootExecutors.executor.execute(DispatchTask(panel, 12, this))
                    } catch (e: Throwable) {
                        // a rejected task is skipped; the next poll is still scheduled
                    }
                    panel.handler.postDelayed(this, 5_000)
                }
            }
            9 -> { // blinks the view while its tag still points at this runnable
                val view = target as View
                // Storing a different tag, or clearing it, stops the blink on its next tick. Alpha
                // of 0.9 or more drops to 0.2 and anything lower returns to 1, so a view at 0.5
                // goes to 1 first.
                if (view.getTag(R.id.hint_text_view) === this) {
                    view.alpha = if (view.alpha >= 0.9f) 0.2f else 1f
                    view.postDelayed(this, 500)
                }
            }
            10 -> { // nav bar spectrum delayed show (NavBarSpectrumController.showRunnable)
                val controller = target as NavBarSpectrumController
                val ctx = controller.appContext
                // This step runs once per post. When it shows the spectrum and starts capture, it
                // does not post itself again.
                if (!controller.destroyed && !controller.stopped && NavBarSpectrumPrefs.isEnabled(ctx)) {
                    controller.showSpectrum()
                    controller.startCapture()
                } else {
                    // When disabled, stopped or destroyed, the spectrum is hidden and the capture
                    // released with nothing re-posted.
                    controller.cancelPending()
                    controller.hideAndStop()
                    controller.releaseCapture()
                }
            }
            16 -> { // TimeOverlay clock ticker (repeating; stops on hide)
                val overlay = target as TimeOverlay
                if (overlay.shown && !overlay.dismissing) {
                    val tv = overlay.timeText
                    // A missing or detached time view removes any pending tick and ends the loop.
                    if (tv == null || tv.parent == null) {
                        overlay.handler.removeCallbacks(this)
                    } else {
                        overlay.updateDateTime(Date())
                        val millis = System.currentTimeMillis()
                        // next tick lands just after the next second boundary
                        val delay = MathUtils.clampLong(1000L - (millis % 1000L), 20L, 1000L)
                        overlay.handler.postDelayed(this, delay)
                    }
                }
            }
            17 -> { // TrafficLightManager sampler (self-reschedules every 1s)
                // Only the sampler currently registered on the manager runs, so a replaced sampler
                // fails this identity check and stops.
                if (TrafficLightManager.activeSampler === this && TrafficLightManager.appContext != null) {
                    if (TrafficLightManager.running) {
                        val resumedContext = TrafficLightManager.appContext
                        // When fine location permission is lost, location updates and the SDK are
                        // shut down and WAITING_GPS is shown, while the loop keeps ticking.
                        if (resumedContext != null &&
                            ContextCompat.checkSelfPermission(resumedContext, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                        ) {
                            Log.w("TrafficLightMon", "location permission lost while running")
                            TrafficLightManager.stopLocationUpdates()
                            TrafficLightManager.stopSdk()
                            TrafficLightManager.resetState()
                            TrafficLightManager.setStatus(DisplayStatus.WAITING_GPS)
                        } else if (!TrafficLightManager.hasLocation) {
                            TrafficLightManager.lastInfo = null
                            TrafficLightManager.publish(DeviceInfoFactory.forStatus(DisplayStatus.WAITING_GPS))
                        } else if (TrafficLightManager.running) {
                            // Native and parsing failures are both caught. The failure is logged
                            // and an SDK_ERROR status is published in place of a reading.
                            val direct = runCatching {
                                TrafficLightManager.parseLightInfo(
                                    LightHandler.getInstance().nativeGetLightInfo(),
                                )
                            }
                            val failure = direct.exceptionOrNull()
                            val info = if (failure != null) {
                                LogUtils.logJoined("nativeGetLightInfo failed: ", failure.message, "TrafficLightMon")
                                if (!TrafficLightManager.errorLogged) {
                                    TrafficLightManager.errorLogged = true
                                }
                                TrafficLightManager.lastInfo = null
                                DeviceInfoFactory.forStatus(DisplayStatus.SDK_ERROR)
                            } else {
                                direct.getOrThrow()
                            }
                            TrafficLightManager.publish(info)
                        }
                    }
                    // The identity is checked again before posting, so a sampler swapped during
                    // this pass does not keep a second loop alive. For this kind the target is the
                    // Handler itself.
                    if (TrafficLightManager.activeSampler === this) {
                        (target as Handler).postDelayed(this, 1000L)
                    }
                }
            }
            18 -> { // MusicCoverController pending state refresh
                val controller = target as MusicCoverController
                // This step runs once. The pending reference is cleared first, then the drawable
                // state is refreshed.
                controller.pendingResolve = null
                controller.drawableStateChanged()
            }
            // The other kinds were library internals (material text field, list auto-scroll,
            // drag helper, activity, fragment, dialog fragment, search view, toolbar, fast
            // scroller, staggered grid, bottom sheet and media3 period steps) that the project
            // never constructs.
            else -> Unit
        }
    }
}
