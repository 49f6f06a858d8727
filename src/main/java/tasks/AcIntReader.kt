/*
 * Runs one of many small deferred jobs: the `kind` number picks a branch, and `target` is cast to
 * the object that branch works on. Most branches first re-check state on that object, such as
 * finishing, attached, released, active or touch flags, so work queued earlier is skipped once the
 * state has changed. Several branches read data here and hand the result to a handler or UI poster
 * rather than touching views directly (kinds 8, 13, 23 and 24). The state they share lives in
 * singletons such as EngineStateMonitor, LyricController, NavBarProbe and BackgroundExecutor, and
 * all of it is read or written as the code stands.
 */
package tasks

import app.launcher.ui.DeferredAction
import android.app.Activity
import android.content.Context
import androidx.core.app.ActivityCompat
import android.os.Build
import android.os.SystemClock
import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import android.view.View
import android.widget.LinearLayout
import overlay.CardFadeController
import overlay.CardFadeListener
import com.fenvevia.qiangu.launcher.MainActivity
import com.fenvevia.qiangu.launcher.R
import com.fenvevia.qiangu.launcher.ac.AcEventRelay
import com.fenvevia.qiangu.launcher.equalizer.EqualizerKeepAliveService
import com.fenvevia.qiangu.launcher.journey.JourneyStatsRepository
import com.fenvevia.qiangu.launcher.main.dock.DesktopDockCardsScrollView
import com.fenvevia.qiangu.launcher.setting.SeatHeatRepository
import com.fenvevia.qiangu.launcher.setting.SeatHeatSide
import com.fenvevia.qiangu.launcher.setting.SeatVentRepository
import com.fenvevia.qiangu.launcher.setting.SeatVentSide
import com.google.android.material.textfield.TextInputLayout
import app.boot.BackgroundExecutor
import app.boot.LanguageManager
import app.boot.LauncherSystemBars
import app.boot.MusicSource
import app.boot.LauncherHelper
import app.boot.SystemBarPolicy
import app.launcher.ui.AlertDialogController
import app.dock.DockCardDragController
import app.rentalor.EngineDeviceManager
import app.rentalor.EngineStateMonitor
import app.rentalor.EngineStatusReporter
import app.rentalor.SnapshotCallback
import app.dock.pip.EqualizerEngine
import app.savedstate.HostActivity
import app.apps.LicenseManager
import lyrics.DelayedRunnable
import app.lyrics.LyricController
import app.music.MusicPlaybackHub
import app.settings.PermissionUtils
import app.launcher.nav.DeviceFeatureFlags
import app.launcher.nav.NavBarProbe
import app.launcher.nav.ReorderDragController
import app.launcher.nav.SeatBarController
import app.launcher.nav.SystemStatusPanel
import app.overlay.OverlayPanel
import app.pip.DockManager
import app.pip.DockVisibility
import app.pip.DragReorderController
import app.pip.PipWindowController
import app.localmusic.LoadResult
import app.localmusic.LocalMusicState
import app.localmusic.LocalMusicUtils
import app.localmusic.PlaybackHolder
import app.launcher.task.SwitchTask
import app.localmusic.TabRefresher
import app.tasks.ui.LyricsLineBinder
import app.tasks.main.SortComparator
import app.velnovik.NavBarSpectrumCapture
import app.velnovik.NavBarSpectrumController
import store.HubOrderStore
import app.drag.TopHubDragController
import app.launcher.ui.AdbConnectController
import app.launcher.ui.JourneyCardController
import app.launcher.ui.JourneyStatsAction
import app.launcher.ui.NavBarStatusController
import app.launcher.ui.ToastHelper
import app.callback.ValueProvider
import app.launcher.ui.ViewToggleController
import app.solvivia.SpeedEdgeNotifier

import java.io.File

import kotlin.jvm.internal.Ref

/**
 * Both fields are fixed at construction. run() casts target to the type its kind expects, so
 * pairing a kind with the wrong target throws ClassCastException when it runs. Any kind with no
 * branch of its own reaches the else branch and is treated as a DragReorderController.
 */
class AcIntReader(@JvmField val kind: Int, @JvmField val target: Any) : Runnable {

    override fun run() {
        when (kind) {
            0 -> {
                val activity = target as Activity
                // A finishing activity is not recreated.
                if (activity.isFinishing) return@run
                // AndroidX recreates it, with the explicit relaunch on API 26 and 27.
                ActivityCompat.recreate(activity)
            }
            1 -> {
                val ref = target as AlertDialogController
                val ownerRef = ref.host
                val activity = ownerRef as MainActivity
                // A finishing or destroyed activity gets neither the disclaimer nor the pending
                // action.
                if (activity.isFinishing || activity.isDestroyed) return@run
                val preferences = LanguageManager.prefs(activity)
                // If the disclaimer is unaccepted and first-launch setup is incomplete, the
                // disclaimer is shown and pendingAction stays stored. If setup is complete, the
                // flag is written as accepted and the flow goes on. Example: disclaimer_accepted
                // false and first_launch_setup_complete true means the flag becomes true and the
                // pending action runs.
                if (!preferences.getBoolean("disclaimer_accepted", false)) {
                    if (!preferences.getBoolean("first_launch_setup_complete", false)) {
                        ref.showDisclaimer()
                        return@run
                    }
                    LanguageManager.prefs(activity).edit().putBoolean("disclaimer_accepted", true).apply()
                }
                // The stored action is invoked and then cleared, so the same action is not run by
                // a later pass.
                val tail = ref.pendingAction as DeferredAction?
                tail?.invoke()
                ref.pendingAction = null
            }
            2 -> {
                val publisher = target as EngineDeviceManager
                // The flag is cleared before any other work, so it ends up false even when there
                // is no listener or the status build throws.
                publisher.refreshPosted = false
                publisher.listener?.let { listener ->
                    val reporter = listener.reporter as EngineStatusReporter
                    val dispatcher = listener.eventRelay as AcEventRelay
                    // Any exception from building the status JSON or broadcasting it is swallowed,
                    // so that snapshot event is dropped without notice.
                    try {
                        val status = reporter.buildStatusJson(true)
                        dispatcher.bridge.broadcastEvent("engineSnapshotChanged", status)
                    } catch (e: Exception) {}
                }
            }
            3 -> {
                val listener = target as SnapshotCallback
                // Only a callback still in EngineStateMonitor.callbacks receives values. One
                // removed after this job was queued is skipped. The first six snapshot components
                // are passed in their declared order.
                if (listener in EngineStateMonitor.callbacks) {
                    val snapshot = EngineStateMonitor.snapshot
                    listener.onValuesChanged(
                        snapshot.component1(),
                        snapshot.component2(),
                        snapshot.component3(),
                        snapshot.component4(),
                        snapshot.component5(),
                        snapshot.component6()
                    )
                }
            }
            4 -> {
                val notifier = target as SpeedEdgeNotifier
                // The seventh snapshot component goes to the static onSpeedChanged, and only while
                // this notifier is still registered in speedCallbacks.
                if (EngineStateMonitor.speedCallbacks.contains(notifier)) {
                    SpeedEdgeNotifier.onSpeedChanged(EngineStateMonitor.snapshot.component7())
                }
            }
            5 -> {
                val svc = target as EqualizerKeepAliveService
                // The equalizer is reapplied only when EqualizerEngine reports it enabled for this
                // service.
                if (EqualizerEngine.isEnabled(svc)) {
                    EqualizerEngine.reapply(svc)
                }
            }
            // Kinds 6, 9 and 10 re-created Material side-sheet settling and dropdown end-icon
            // internals; they stay out of the build (see README).
            7 -> {
                @Suppress("UNCHECKED_CAST")
                val refreshers = target as List<TabRefresher>
                // Each refresh runs in its own runCatching, so one refresher throwing neither
                // stops the rest nor reaches the caller.
                for (refresher in refreshers) {
                    runCatching { refresher.refresh() }
                }
            }
            8 -> {
                val result = target as LoadResult
                val key = result.trackKey
                val lines = result.lines
                // Lines are bound only when the controller is enabled, the list is non-empty, a
                // context exists and LyricController's permission is granted.
                if (LyricController.enabled.get() && lines.isNotEmpty()) {
                    val host = LyricController.context
                    if (host != null && PermissionUtils.isGranted(host, LyricController.permission())) {
                        // The current track is chosen in this order: the playing track,
                        // PlaybackHolder's current track, then a lookup of a non-blank
                        // lastTrackKey. If none is found, nothing is posted.
                        val serviceTrack = LocalMusicUtils.playingTrack()
                        val currentTrack = serviceTrack
                            ?: PlaybackHolder.state.currentTrack()
                            ?: PlaybackHolder.state.lastTrackKey.takeIf { !it.isBlank() }?.let { LocalMusicState.findTrack(it) }
                            ?: return@run
                        // A blank key skips the comparison and the lines are accepted. A non-blank
                        // key that differs from currentTrack.key must still pass matchesKey, or
                        // the lines are discarded. Example: key " abc " trims to "abc", which
                        // equals the current key "abc", so the lines are posted.
                        val trimmed = key.trim()
                        if (trimmed.isNotEmpty() && currentTrack.key != trimmed) {
                            if (!LocalMusicState.matchesKey(currentTrack, trimmed)) return@run
                        }
                        // Binding happens later on LyricController.handler, not inside this job.
                        LyricController.handler.post(LyricsLineBinder(host, 18, lines))
                    }
                }
            }
            11 -> {
                val until = target as TextInputLayout
                // The !! throws if the layout has no edit text attached.
                until.editText!!.requestLayout()
            }
            12 -> {
                val host = target as Ref.BooleanRef
                // pushFrame runs whenever lyrics are enabled. syncPosition is skipped only while
                // the lyric PiP is showing and the BooleanRef is false. Example: pipVisible true,
                // lyrics shown and element false leads only to pushFrame.
                if (LyricController.enabled.get()) {
                    val pipVisible = LyricController.pipVisible
                    val lyricPipVisible = pipVisible && LyricController.isLyricsShown()
                    if (!lyricPipVisible || host.element) {
                        LyricController.syncPosition()
                    }
                    LyricController.pushFrame()
                }
            }
            13 -> {
                val bind = target as JourneyCardController
                // Stats are read only while the card is attached and visible. The snapshot is
                // delivered through postToUi inside a JourneyStatsAction.
                if (bind.attached && bind.visible) {
                    val snapshot = JourneyStatsRepository.readSnapshot(bind.activity.applicationContext)
                    bind.activity.postToUi(JourneyStatsAction(bind, snapshot, 1))
                }
            }
            14 -> {
                val proj = target as NavBarStatusController
                // A controller that is no longer active is not refreshed.
                if (proj.active) {
                    proj.refresh()
                }
            }
            15 -> {
                val sched = target as AdbConnectController
                // polling is cleared first so another refresh can be queued.
                sched.polling = false
                // Bar work needs all of these: the launcher visible, its window focused, the
                // nav-bar feature on, and the policy hiding the status bar or the navigation bar.
                if (sched.activity.isLauncherVisible() && sched.activity.hasWindowFocus()) {
                    if (DeviceFeatureFlags.navBarEnabled) {
                        val statusHidden = SystemBarPolicy.hidesStatusBar(sched.activity)
                        val navHidden = SystemBarPolicy.hidesNavigationBar(sched.activity)
                        if (statusHidden || navHidden) {
                            // The uptime stamp is taken, and both remembered bar states are
                            // nulled, before apply runs on the activity.
                            sched.lastTime = SystemClock.uptimeMillis()
                            LauncherSystemBars.lastStatusState = null
                            LauncherSystemBars.lastNavState = null
                            LauncherSystemBars.apply(sched.activity)
                            if (DeviceFeatureFlags.navBarEnabled) {
                                // Any earlier probe is cancelled before the new one is stored, so
                                // one delayed probe stays queued. It fires 160 ms later on
                                // NavBarProbe.handler.
                                NavBarProbe.cancelPending()
                                val task = DelayedRunnable(18)
                                NavBarProbe.pendingTask = task
                                NavBarProbe.handler.postDelayed(task, 160L)
                            }
                            LauncherHelper.requestNavSync()
                        }
                    }
                }
            }
            16 -> {
                val sched = target as ViewToggleController
                // refreshCore is called with the application context only while listening.
                // Anything it throws is dropped.
                if (sched.listening) {
                    runCatching {
                        val core = sched.refreshCore
                        core.invoke(sched.activity.applicationContext)
                    }
                }
            }
            17 -> {
                val window = target as OverlayPanel
                // When the host is finishing, the panel is neither dismissed nor reported. The
                // callback is cleared before it is invoked, so the stored callback fires at most
                // once.
                if (!(window.host as HostActivity).isFinishing) {
                    window.dismiss()
                    @Suppress("UNCHECKED_CAST")
                    val done = window.onDismissed as (() -> Unit)?
                    window.onDismissed = null
                    done?.invoke()
                }
            }
            18 -> {
                val sched = target as DockCardDragController
                // Long-press start for a dock card. It needs a pending card and view, and no drag
                // already in progress. A released touch, or one moved beyond slop from
                // lastX/lastY, cancels the pending drag instead.
                if (sched.pendingCard == null) return@run
                val cardId = sched.pendingView ?: return@run
                if (sched.dragView != null) return@run
                if (!sched.touchActive || sched.isBeyondSlop(sched.lastX, sched.lastY)) {
                    sched.cancelPendingDrag()
                    return@run
                }
                // A card that is detached or not VISIBLE cancels the pending drag rather than
                // lifting a view the user cannot see.
                if (!cardId.isAttachedToWindow || cardId.visibility != View.VISIBLE) {
                    sched.cancelPendingDrag()
                    return@run
                }
                // Drag state is reset for the new drag. Slots are captured now, so they reflect
                // the layout at the moment the card lifts.
                sched.dragging = true
                sched.dragView = cardId
                sched.dropped = false
                sched.dragOffset = 0f
                sched.slots = sched.captureSlots()
                DockCardDragController.setLifted(cardId, true)
                cardId.foreground = sched.liftForeground
                // Viewport clipping is turned off only when the container's parent is a
                // DesktopDockCardsScrollView. Otherwise the as? cast yields null and this step is
                // skipped.
                val parent = sched.container.parent as? DesktopDockCardsScrollView
                parent?.setClipCardsToViewport(false)
                // The running animation is cancelled and scale reset to 1, so the lifted card
                // starts from its normal size.
                cardId.animate().cancel()
                cardId.scaleX = 1f
                cardId.scaleY = 1f
                cardId.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
                sched.showRemoveOverlay(true)
                // The scroll parent stops intercepting, so the following move events reach the
                // drag handling.
                sched.container.parent?.requestDisallowInterceptTouchEvent(true)
            }
            19 -> {
                val scheduler = target as DesktopDockCardsScrollView
                // The view snaps to a card only when no touch is in progress.
                if (!scheduler.touching) {
                    scheduler.snapToCard()
                }
            }
            // Kind 20 (an older copy of TopHubDragController's private longPressTask) is left out: nothing constructs it and its members (touchActive, currentOrder, pinnedOrder, captureSlots) exist nowhere.
            21 -> {
                // A third-party source refreshes without debounce, the vehicle media with it.
                when (target as MusicSource) {
                    MusicSource.ThirdParty -> MusicPlaybackHub.requestUpdate(false, false)
                    MusicSource.VehicleMedia -> MusicPlaybackHub.requestUpdate(false, true)
                    else -> {}
                }
            }
            22 -> {
                val sched = target as ReorderDragController
                // Drag starts only if a drag type is pending, a row view exists, and no drag or
                // settle is under way. It also needs the touch still down within slop. Any other
                // case cancels the long press.
                if (sched.dragType == null) return@run
                val rowView = sched.pendingView ?: return@run
                if (sched.draggedView != null || sched.settling) return@run
                if (sched.touchActive && !sched.isDragBeyondSlop(sched.lastX, sched.lastY)) {
                    // Pending fields are cleared and wasDragged is set before startDrag, so this
                    // long press is not handled twice.
                    sched.dragType = null
                    sched.pendingView = null
                    sched.wasDragged = true
                    run {
                        val current = SystemClock.uptimeMillis()
                        // A synthetic ACTION_CANCEL at (0,0), stamped with the current uptime,
                        // ends the row's own press handling before the drag takes over. Dispatch
                        // errors are ignored, and the event is recycled afterwards.
                        val ev = MotionEvent.obtain(current, current, MotionEvent.ACTION_CANCEL, 0f, 0f, 0)
                        runCatching { rowView.dispatchTouchEvent(ev) }
                        ev.recycle()
                    }
                    sched.startDrag(rowView)
                    sched.rowLayout.parent?.requestDisallowInterceptTouchEvent(true)
                } else {
                    sched.cancelLongPress()
                }
            }
            23 -> {
                val exec = target as SeatBarController
                // attached and released are checked again before each repository step and each
                // side, and a plain return ends the whole job. Vent sides are read before heat
                // sides, and every level is posted to mainHandler for the setters.
                if (!exec.attached || exec.released) return
                val context = exec.appContext
                SeatVentRepository.ensureCore(context)
                if (!exec.attached || exec.released) return
                for (side in SeatVentSide.entries) {
                    if (!exec.attached || exec.released) return
                    val level = SeatVentRepository.readLevel(context, side)
                    val handler = exec.mainHandler
                    handler.post { exec.setVentLevel(side, level) }
                }
                for (side in SeatHeatSide.entries) {
                    if (!exec.attached || exec.released) return
                    val level = SeatHeatRepository.readLevel(context, side)
                    val handler = exec.mainHandler
                    handler.post { exec.setHeatLevel(side, level) }
                }
            }
            24 -> {
                val proj = target as SystemStatusPanel
                // Work happens only while pending is set. Whatever the lookup yields, even an
                // empty result, is stored in BackgroundExecutor.cachedChipName, so later runs skip
                // reading again.
                if (!proj.pending.get()) return@run
                var cachedChipName: String? = BackgroundExecutor.cachedChipName
                if (cachedChipName == null) {
                    // chip name: /proc/cpuinfo first, then the Build fields
                    val cpuInfoName = runCatching {
                        // Only these keys are kept, and only their first occurrence. Lines with no
                        // colon, a colon at position 0 or an empty value are skipped. Priority
                        // follows this list, not the order in the file. Example: "Hardware : X1"
                        // gives X1. A read error turns into null through getOrNull.
                        val keys = listOf(
                            "Hardware",
                            "model name",
                            "Processor",
                            "CPU part"
                        )
                        val values = LinkedHashMap<String, String>()
                        File("/proc/cpuinfo").bufferedReader().use { reader ->
                            for (rawLine in reader.lineSequence()) {
                                val line = rawLine.trim()
                                val colon = line.indexOf(':')
                                if (colon <= 0) continue
                                val key = line.substring(0, colon).trim()
                                val value = line.substring(colon + 1).trim()
                                if (value.isEmpty() || key !in keys || values.containsKey(key)) continue
                                values[key] = value
                            }
                        }
                        values["Hardware"]
                            ?: values["model name"]
                            ?: values["Processor"]
                            ?: values["CPU part"]
                    }.getOrNull()
                        ?.trim()
                        ?.takeIf { it.isNotEmpty() }
                    // Build.SOC_MODEL exists from API 31 (S). Older releases contribute null.
                    val socModel = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        Build.SOC_MODEL.takeIf { !it.isBlank() }
                    } else {
                        null
                    }
                    // Fallback order is cpuinfo, then HARDWARE, then BOARD, skipping blank values
                    // and the literal "unknown", then SOC_MODEL, then an empty string.
                    val chipName = cpuInfoName
                        ?: Build.HARDWARE.takeIf { !it.isBlank() && it != "unknown" }
                        ?: Build.BOARD.takeIf { !it.isBlank() && it != "unknown" }
                        ?: socModel
                        ?: ""
                    cachedChipName = chipName.trim().let { if (it.isBlank()) "" else it }
                    BackgroundExecutor.cachedChipName = cachedChipName
                }
                val chipName = cachedChipName
                // setChipName runs on the panel's handler with the value computed or cached above.
                proj.handler.post { proj.setChipName(chipName) }
            }
            // Kind 25 (an older NavBarSpectrumCapture frame loop) is left out: nothing constructs it and its members (surface, renderer, kickPending, scheduleFrame) exist nowhere.
            26 -> {
                val ctrl = target as NavBarSpectrumController
                // Nothing happens once the controller is destroyed or unregistered.
                if (ctrl.destroyed || !ctrl.registered) return@run
                val ctx = ctrl.appContext
                val launcherPrefs = ctx.applicationContext.getSharedPreferences("launcher_prefs", Context.MODE_PRIVATE)
                // A missing preference reads as false. The toast shows only when the preference is
                // true and LicenseManager reports the license active.
                val failedOn = launcherPrefs.getBoolean("nav_bar_spectrum_enabled", false)
                if (failedOn && LicenseManager.isActive(ctx)) {
                    ToastHelper.show(ctx, true, R.string.nav_bar_spectrum_unsupported)
                }
            }
            27 -> {
                val ctrl = target as CardFadeController
                // A released controller does nothing. Otherwise the token is bumped, and the new
                // value goes to every CardFadeListener started in this pass.
                if (ctrl.released) return@run
                ctrl.fadeScheduled = false
                ctrl.fadeToken += 1
                val token = ctrl.fadeToken
                // Each view has its animation cancelled and is made non-interactive. Views above
                // 0.01 alpha fade over 220 ms, while nearly invisible ones are set to 0 at once.
                for (v in ctrl.views) {
                    v.animate().cancel()
                    CardFadeController.setInteractive(v, false)
                    if (v.alpha > 0.01f) {
                        v.animate()
                            .alpha(0f)
                            .setDuration(220L)
                            .setListener(CardFadeListener(token, ctrl, v, 0))
                            .start()
                    } else {
                        v.alpha = 0f
                    }
                }
            }
            28 -> {
                val window = target as PipWindowController
                // A window already parked or with its mode OFF is not parked again.
                if (!window.dismissing && window.mode != DockVisibility.OFF) {
                    window.dismiss(null)
                }
            }
            else -> {
                val sched = target as DragReorderController
                // Long-press start for a dock item reorder. It needs a hover key and view and no
                // current drag. A lost touch, movement beyond slop, a detached view or a hidden
                // view calls cancelHide instead.
                val shellView = sched.hoverKey ?: return@run
                val rowView = sched.hoverView ?: return@run
                if (sched.dragView != null) return@run
                if (!sched.active || sched.exceedsSlop(sched.touchX, sched.touchY)) {
                    sched.cancelHide()
                    return@run
                }
                if (!rowView.isAttachedToWindow || rowView.visibility != View.VISIBLE) {
                    sched.cancelHide()
                    return@run
                }

                // Fresh drag state: both offsets are zeroed and reordered is false until the order
                // actually changes.
                sched.dragging = true
                sched.dragKey = shellView
                sched.dragView = rowView
                sched.reordered = false
                sched.dragOffsetX = 0f
                sched.dragOffsetY = 0f

                // Visible keys are listed in layout order. Children that are rows in
                // DockManager.rowLayouts, matched by identity, add their visible items in turn,
                // and other visible children add themselves. Views without a key are skipped, and
                // no dock layout gives an empty list. Example: [row(A visible, B gone), C visible]
                // gives [A, C].
                val snapshot = DockManager.dockLayout?.let { content ->
                    val out = ArrayList<String>()
                    for (index in 0 until (content.childCount)) {
                        val child = content.getChildAt(index)
                        if (DockManager.rowLayouts.any { it === child }) {
                            val row = child as LinearLayout
                            for (itemIndex in 0 until (row.childCount)) {
                                val item = row.getChildAt(itemIndex)
                                if (item.visibility == View.VISIBLE) {
                                    DockManager.keyForView(item)?.also(out::add)
                                }
                            }
                        } else if (child.visibility == View.VISIBLE) {
                            DockManager.keyForView(child)?.also(out::add)
                        }
                    }
                    out
                } ?: emptyList()
                // defaultOrder and currentOrder receive the same list instance.
                sched.defaultOrder = snapshot
                sched.currentOrder = snapshot

                DragReorderController.setSubtreeInteractive(rowView, true)
                rowView.foreground = sched.foregroundDrawable
                rowView.animate().cancel()
                rowView.scaleX = 1f
                rowView.scaleY = 1f
                rowView.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
                // Every ancestor up the chain is told not to intercept, not only the direct parent
                // as in kind 18.
                var parent = sched.container.parent
                while (parent != null) {
                    parent.requestDisallowInterceptTouchEvent(true)
                    parent = parent.parent
                }
            }
        }
    }
}
