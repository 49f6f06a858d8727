package tasks

import app.launcher.ui.DeferredAction
import android.app.Activity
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
 * The target's type depends on kind, and kinds outside 0 to 28 take the last branch. A mismatched
 * target throws ClassCastException.
 */
class AcIntReader(@JvmField val kind: Int, @JvmField val target: Any) : Runnable {

    override fun run() {
        when (kind) {
            0 -> {
                val activity = target as Activity
                // A finishing activity is never recreated.
                if (activity.isFinishing) return@run
                // AndroidX recreates it, with the explicit relaunch on API 26 and 27.
                ActivityCompat.recreate(activity)
            }
            1 -> {
                val ref = target as AlertDialogController
                val ownerRef = ref.host
                val activity = ownerRef as MainActivity
                // A finishing or destroyed host leaves pendingAction untouched.
                if (activity.isFinishing || activity.isDestroyed) return@run
                val preferences = LanguageManager.prefs(activity)
                // If the disclaimer is not accepted and first-launch setup is incomplete, it is
                // shown and the pending action is kept. Once setup is complete, acceptance is
                // recorded silently and the action proceeds.
                if (!preferences.getBoolean("disclaimer_accepted", false)) {
                    if (!preferences.getBoolean("first_launch_setup_complete", false)) {
                        ref.showDisclaimer()
                        return@run
                    }
                    LanguageManager.prefs(activity).edit().putBoolean("disclaimer_accepted", true).apply()
                }
                // The pending action runs at most once because it is cleared afterwards. If it
                // throws, it stays set.
                val tail = ref.pendingAction as DeferredAction?
                tail?.invoke()
                ref.pendingAction = null
            }
            2 -> {
                val publisher = target as EngineDeviceManager
                // refreshPosted is cleared first, so a new refresh can be posted even if building
                // or broadcasting fails.
                publisher.refreshPosted = false
                publisher.listener?.let { listener ->
                    val reporter = listener.reporter as EngineStatusReporter
                    val dispatcher = listener.eventRelay as AcEventRelay
                    // Build or broadcast failures are swallowed, and no event is sent.
                    try {
                        val status = reporter.buildStatusJson(true)
                        dispatcher.bridge.broadcastEvent("engineSnapshotChanged", status)
                    } catch (e: Exception) {}
                }
            }
            3 -> {
                val listener = target as SnapshotCallback
                // A callback removed between posting and running is skipped.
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
                if (EngineStateMonitor.speedCallbacks.contains(notifier)) {
                    // Speed is the seventh snapshot component.
                    SpeedEdgeNotifier.onSpeedChanged(EngineStateMonitor.snapshot.component7())
                }
            }
            5 -> {
                val svc = target as EqualizerKeepAliveService
                if (EqualizerEngine.isEnabled(svc)) {
                    EqualizerEngine.reapply(svc)
                }
            }
            // Kinds 6, 9 and 10 re-created Material side-sheet settling and dropdown end-icon
            // internals; they stay out of the build (see README).
            7 -> {
                @Suppress("UNCHECKED_CAST")
                val refreshers = target as List<TabRefresher>
                for (refresher in refreshers) {
                    // Each refresher runs in its own runCatching, so one failure does not stop the
                    // rest.
                    runCatching { refresher.refresh() }
                }
            }
            8 -> {
                val result = target as LoadResult
                val key = result.trackKey
                val lines = result.lines
                // Nothing is posted when lyrics are disabled, lines are empty, there is no
                // context, or permission is missing.
                if (LyricController.enabled.get() && lines.isNotEmpty()) {
                    val host = LyricController.context
                    if (host != null && PermissionUtils.isGranted(host, LyricController.permission())) {
                        val serviceTrack = LocalMusicUtils.playingTrack()
                        // The track is resolved from the playing service track, then the holder's
                        // current track, then a lookup by the last non-blank key. If none is
                        // found, nothing is bound.
                        val currentTrack = serviceTrack
                            ?: PlaybackHolder.state.currentTrack()
                            ?: PlaybackHolder.state.lastTrackKey.takeIf { !it.isBlank() }?.let { LocalMusicState.findTrack(it) }
                            ?: return@run
                        // A blank key matches any track. Otherwise the key must equal the current
                        // track's key or pass matchesKey, else the lines are dropped.
                        val trimmed = key.trim()
                        if (trimmed.isNotEmpty() && currentTrack.key != trimmed) {
                            if (!LocalMusicState.matchesKey(currentTrack, trimmed)) return@run
                        }
                        LyricController.handler.post(LyricsLineBinder(host, 18, lines))
                    }
                }
            }
            11 -> {
                val until = target as TextInputLayout
                // editText!! throws if the layout has no edit text.
                until.editText!!.requestLayout()
            }
            12 -> {
                val host = target as Ref.BooleanRef
                if (LyricController.enabled.get()) {
                    val pipVisible = LyricController.pipVisible
                    val lyricPipVisible = pipVisible && LyricController.isLyricsShown()
                    // Position is synced unless the lyric pip is showing, and host.element forces
                    // the sync. A frame is pushed whenever lyrics are enabled.
                    if (!lyricPipVisible || host.element) {
                        LyricController.syncPosition()
                    }
                    LyricController.pushFrame()
                }
            }
            13 -> {
                val bind = target as JourneyCardController
                if (bind.attached && bind.visible) {
                    // The snapshot is read here and only the result is posted to the UI.
                    val snapshot = JourneyStatsRepository.readSnapshot(bind.activity.applicationContext)
                    bind.activity.postToUi(JourneyStatsAction(bind, snapshot, 1))
                }
            }
            14 -> {
                val proj = target as NavBarStatusController
                if (proj.running) {
                    proj.update()
                }
            }
            15 -> {
                val sched = target as AdbConnectController
                // scheduled is cleared first so another refresh can be queued.
                sched.scheduled = false
                // Bars are reapplied only while the launcher is visible and focused, the nav bar
                // flag is on, and a bar is hidden.
                if (sched.activity.isLauncherVisible() && sched.activity.hasWindowFocus()) {
                    if (DeviceFeatureFlags.navBarEnabled) {
                        val statusHidden = SystemBarPolicy.hidesStatusBar(sched.activity)
                        val navHidden = SystemBarPolicy.hidesNavigationBar(sched.activity)
                        if (statusHidden || navHidden) {
                            sched.lastRefreshAt = SystemClock.uptimeMillis()
                            LauncherSystemBars.lastStatusState = null
                            LauncherSystemBars.lastNavState = null
                            LauncherSystemBars.apply(sched.activity)
                            if (DeviceFeatureFlags.navBarEnabled) {
                                // Any earlier probe is cancelled so only one is pending. The new
                                // one runs 160 ms later.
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
                if (sched.active) {
                    runCatching {
                        val core = sched.refreshCore
                        core.invoke(sched.activity.applicationContext)
                    }
                }
            }
            17 -> {
                val window = target as OverlayPanel
                // Nothing is dismissed while the host is finishing.
                if (!(window.host as HostActivity).isFinishing) {
                    window.dismiss()
                    @Suppress("UNCHECKED_CAST")
                    val done = window.onDismissed as (() -> Unit)?
                    window.onDismissed = null
                    // onDismissed is cleared before it is invoked, so it runs at most once even if
                    // it leads to another dismiss.
                    done?.invoke()
                }
            }
            18 -> {
                val sched = target as DockCardDragController
                if (sched.pendingCard == null) return@run
                val cardId = sched.pendingView ?: return@run
                if (sched.dragView != null) return@run
                // The drag starts only if a pending card and view exist, no drag is running, the
                // touch is still down within slop, and the view is attached and visible.
                if (!sched.touchActive || sched.isBeyondSlop(sched.lastX, sched.lastY)) {
                    sched.cancelPendingDrag()
                    return@run
                }
                if (!cardId.isAttachedToWindow || cardId.visibility != View.VISIBLE) {
                    sched.cancelPendingDrag()
                    return@run
                }
                sched.dragging = true
                sched.dragView = cardId
                sched.dropped = false
                sched.dragOffset = 0f
                sched.slots = sched.captureSlots()
                DockCardDragController.setLifted(cardId, true)
                cardId.foreground = sched.liftForeground
                val parent = sched.container.parent as? DesktopDockCardsScrollView
                // Viewport clipping is turned off so the lifted card can draw outside the scroll
                // viewport.
                parent?.setClipCardsToViewport(false)
                // The animation is cancelled and the scale reset, so the lift starts from full
                // size.
                cardId.animate().cancel()
                cardId.scaleX = 1f
                cardId.scaleY = 1f
                cardId.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
                sched.showRemoveOverlay(true)
                sched.container.parent?.requestDisallowInterceptTouchEvent(true)
            }
            19 -> {
                val scheduler = target as DesktopDockCardsScrollView
                // The view snaps only once the finger is up.
                if (!scheduler.touching) {
                    scheduler.snapToCard()
                }
            }
            20 -> {
                val sched = target as TopHubDragController
                val previousRowView = sched.pendingItem ?: return@run
                val shellView = sched.pendingView ?: return@run
                if (sched.dragView != null) return@run
                if (!sched.touchActive || sched.isBeyondSlop(sched.lastX, sched.lastY)) {
                    sched.cancelPendingDrag()
                    return@run
                }

                sched.dragStarted = true
                run {
                    val t = SystemClock.uptimeMillis()
                    // A synthetic ACTION_CANCEL ends the gesture the view is tracking once the
                    // drag takes over. Dispatch failures are ignored and the event is always
                    // recycled.
                    val ev = MotionEvent.obtain(t, t, MotionEvent.ACTION_CANCEL, 0f, 0f, 0)
                    runCatching { shellView.dispatchTouchEvent(ev) }
                    ev.recycle()
                }

                sched.dragItem = previousRowView
                sched.dragView = shellView
                sched.offsetX = 0f
                sched.offsetY = 0f
                sched.dropped = false
                sched.slotBounds = sched.captureSlots()
                // The stored order is loaded only when nothing is held in memory. The saved copies
                // are taken before any reordering.
                if (sched.currentOrder.isEmpty()) {
                    sched.currentOrder = HubOrderStore.loadOrder(sched.context)
                }
                sched.savedOrder = sched.currentOrder
                sched.savedPinnedOrder = sched.pinnedOrder
                TopHubDragController.setLifted(shellView, true)

                // The gap check needs pinned items and at least two visible cards. Cards are
                // grouped by row in first-seen order.
                if (sched.pinnedOrder.isNotEmpty()) {
                    val cards = sched.visibleCards()
                    if (cards.size >= 2) {
                        val grouped = LinkedHashMap<Int, ArrayList<View>>()
                        for (card in cards) {
                            val row = TopHubDragController.rowOf(card)
                            grouped.getOrPut(row) { arrayListOf() }.add(card)
                        }

                        // a gap wider than a card inside a row means the layout is out of sync
                        rows@ for (row in grouped.values) {
                            val sorted = row.sortedWith(SortComparator(1))
                            for (index in 0 until sorted.lastIndex) {
                                // Example: a card with left 0 and right 100 followed by one at
                                // left 250 gives a gap of 150, which exceeds width 100, so
                                // onLayoutGap fires once and the scan of all rows stops.
                                val gap = (sorted[index + 1].left - sorted[index].right)
                                if (gap > sorted[index].width) {
                                    runCatching { sched.onLayoutGap?.invoke(sched.currentOrder, sched.pinnedOrder) }
                                    break@rows
                                }
                            }
                        }
                    }
                }

                shellView.foreground = sched.liftForeground
                shellView.animate().cancel()
                // Any running animation is cancelled, then the view scales back to 1 over 90 ms.
                shellView.animate().scaleX(1f).scaleY(1f).setDuration(90L).start()
                shellView.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
                sched.container.parent?.requestDisallowInterceptTouchEvent(true)
            }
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
                if (sched.pendingItem == null) return@run
                val rowView = sched.pendingView ?: return@run
                // No drag starts while another drag or an animation is running.
                if (sched.dragView != null || sched.animating) return@run
                // The pending fields are cleared before the drag starts, so the same press cannot
                // start it twice.
                if (sched.touchActive && !sched.isBeyondSlop(sched.lastX, sched.lastY)) {
                    sched.pendingItem = null
                    sched.pendingView = null
                    sched.dragStarted = true
                    run {
                        val current = SystemClock.uptimeMillis()
                        val ev = MotionEvent.obtain(current, current, MotionEvent.ACTION_CANCEL, 0f, 0f, 0)
                        runCatching { rowView.dispatchTouchEvent(ev) }
                        ev.recycle()
                    }
                    sched.startDrag(rowView)
                    sched.container.parent?.requestDisallowInterceptTouchEvent(true)
                } else {
                    sched.cancelPendingDrag()
                }
            }
            23 -> {
                val exec = target as SeatBarController
                // Active and released are rechecked before every read, so no further reads or
                // posts happen once the controller is inactive or released.
                if (!exec.active || exec.released) return
                val context = exec.app
                SeatVentRepository.ensureCore(context)
                if (!exec.active || exec.released) return
                for (side in SeatVentSide.entries) {
                    if (!exec.active || exec.released) return
                    val level = SeatVentRepository.readLevel(context, side)
                    val handler = exec.mainHandler
                    // Each side's level is posted to the main handler as a separate task.
                    handler.post(SwitchTask(exec, level, side, 15))
                }
                for (side in SeatHeatSide.entries) {
                    if (!exec.active || exec.released) return
                    val level = SeatHeatRepository.readLevel(context, side)
                    val handler = exec.mainHandler
                    handler.post(SwitchTask(exec, level, side, 16))
                }
            }
            24 -> {
                val proj = target as SystemStatusPanel
                if (!proj.running.get()) return@run
                // The chip name is resolved once per process and cached in BackgroundExecutor. An
                // empty result is cached too, so /proc/cpuinfo is not read again.
                var cachedChipName: String? = BackgroundExecutor.cachedChipName
                if (cachedChipName == null) {
                    // chip name: /proc/cpuinfo first, then the Build fields
                    val cpuInfoName = runCatching {
                        val keys = listOf(
                            "Hardware",
                            "model name",
                            "Processor",
                            "CPU part"
                        )
                        // Only the first value per key is kept, because cpuinfo can repeat the
                        // same key once per core.
                        val values = LinkedHashMap<String, String>()
                        File("/proc/cpuinfo").bufferedReader().use { reader ->
                            for (rawLine in reader.lineSequence()) {
                                val line = rawLine.trim()
                                val colon = line.indexOf(':')
                                // Lines with no colon, or with a colon first, carry no key and are
                                // skipped.
                                if (colon <= 0) continue
                                val key = line.substring(0, colon).trim()
                                val value = line.substring(colon + 1).trim()
                                if (value.isEmpty() || key !in keys || values.containsKey(key)) continue
                                values[key] = value
                            }
                        }
                        // Key preference is Hardware, then model name, then Processor, then CPU
                        // part, whatever order they appear in.
                        values["Hardware"]
                            ?: values["model name"]
                            ?: values["Processor"]
                            ?: values["CPU part"]
                    }.getOrNull()
                        ?.trim()
                        ?.takeIf { it.isNotEmpty() }
                    val socModel = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        Build.SOC_MODEL.takeIf { !it.isBlank() }
                    } else {
                        null
                    }
                    // The fallback order is cpuinfo, then HARDWARE, then BOARD (each ignored if
                    // blank or "unknown"), then SOC_MODEL on API 31 and up, and finally an empty
                    // string.
                    val chipName = cpuInfoName
                        ?: Build.HARDWARE.takeIf { !it.isBlank() && it != "unknown" }
                        ?: Build.BOARD.takeIf { !it.isBlank() && it != "unknown" }
                        ?: socModel
                        ?: ""
                    cachedChipName = chipName.trim().let { if (it.isBlank()) "" else it }
                    BackgroundExecutor.cachedChipName = cachedChipName
                }
                // The name is posted to the main handler even when it is empty.
                proj.mainHandler.post(ValueProvider(proj, 11, cachedChipName))
            }
            25 -> {
                val engine = target as NavBarSpectrumCapture
                // With no surface only kickPending is cleared, so a later kick can be scheduled
                // again.
                if (engine.surface == null) {
                    synchronized(engine.lock) {
                        engine.kickPending = false
                    }
                    return@run
                }
                var gen = 0
                var sx = 0f
                var sy = 0f
                var small = false
                // Pending input is copied and pendingSmall consumed under the lock. Drawing then
                // happens outside it.
                synchronized(engine.lock) {
                    engine.kickPending = false
                    gen = engine.generation
                    sx = engine.pendingX
                    sy = engine.pendingY
                    small = engine.pendingSmall
                    engine.pendingSmall = false
                }
                engine.renderer.draw(sx, sy, small)
                // A changed generation means input arrived during the draw. Another frame is
                // scheduled only if the surface still exists, and posted only when scheduleFrame
                // returns true.
                if (engine.generation != gen && engine.surface != null) {
                    val newSnap = synchronized(engine.lock) {
                        engine.scheduleFrame(false)
                    }
                    if (newSnap) engine.handler.post(engine.frameTask)
                }
            }
            26 -> {
                val ctrl = target as NavBarSpectrumController
                if (ctrl.released || !ctrl.active) return@run
                val ctx = ctrl.appContext
                val launcherPrefs = ctx.applicationContext.getSharedPreferences("launcher_prefs", 0)
                val failedOn = launcherPrefs.getBoolean("nav_bar_spectrum_enabled", false)
                // The toast appears only when the pref is on and the license is active.
                if (failedOn && LicenseManager.isActive(ctx)) {
                    ToastHelper.show(ctx, true, R.string.nav_bar_spectrum_unsupported)
                }
            }
            27 -> {
                val ctrl = target as CardFadeController
                if (ctrl.released) return@run
                // Each run takes a new token and hands it to its listeners, so each listener is
                // tied to the fade that created it.
                ctrl.fadeScheduled = false
                ctrl.fadeToken += 1
                val token = ctrl.fadeToken
                for (v in ctrl.views) {
                    v.animate().cancel()
                    // Views stop being interactive as soon as the fade begins.
                    CardFadeController.setInteractive(v, false)
                    // Views at alpha 0.01 or below are set straight to 0, so no listener is
                    // attached for them.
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
                // A released window or one with its bar mode OFF is not hidden.
                if (!window.released && window.barMode != DockVisibility.OFF) {
                    window.hide()
                }
            }
            else -> {
                val sched = target as DragReorderController
                val shellView = sched.pendingKey ?: return@run
                val rowView = sched.pendingView ?: return@run
                if (sched.dragView != null) return@run
                // A drag starts only while the touch is down within slop on an attached, visible
                // view. Otherwise the pending drag is cancelled.
                if (!sched.touchActive || sched.isBeyondSlop(sched.lastX, sched.lastY)) {
                    sched.cancelPendingDrag()
                    return@run
                }
                if (!rowView.isAttachedToWindow || rowView.visibility != View.VISIBLE) {
                    sched.cancelPendingDrag()
                    return@run
                }

                sched.dragging = true
                sched.dragKey = shellView
                sched.dragView = rowView
                sched.dropped = false
                sched.offsetX = 0f
                sched.offsetY = 0f

                // The snapshot is the keys of visible children in layout order, with rows
                // flattened item by item. Children without a key are skipped, and the list is
                // empty when there is no container.
                val snapshot = DockManager.container?.let { content ->
                    val out = ArrayList<String>()
                    for (index in 0 until (content.childCount)) {
                        val child = content.getChildAt(index)
                        // Rows are matched by identity, not equality.
                        if (DockManager.rows.any { it === child }) {
                            val row = child as LinearLayout
                            for (itemIndex in 0 until (row.childCount)) {
                                val item = row.getChildAt(itemIndex)
                                if (item.visibility == View.VISIBLE) {
                                    DockManager.keyOf(item)?.also(out::add)
                                }
                            }
                        } else if (child.visibility == View.VISIBLE) {
                            DockManager.keyOf(child)?.also(out::add)
                        }
                    }
                    out
                } ?: emptyList()
                sched.initialOrder = snapshot
                sched.currentOrder = snapshot

                DragReorderController.setLifted(rowView, true)
                rowView.foreground = sched.liftForeground
                rowView.animate().cancel()
                rowView.scaleX = 1f
                rowView.scaleY = 1f
                rowView.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
                // Every ancestor is told to stop intercepting, not only the direct parent.
                var parent = sched.container.parent
                while (parent != null) {
                    parent.requestDisallowInterceptTouchEvent(true)
                    parent = parent.parent
                }
            }
        }
    }
}
