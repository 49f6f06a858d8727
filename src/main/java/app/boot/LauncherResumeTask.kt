/*
 * Runs one of three deferred MainActivity jobs chosen by kind, and each job does nothing unless
 * the generation it was built with still equals the matching counter on the activity
 * (resumeGeneration, frameGeneration or bringToFrontGeneration). Kinds 0 and 1 also need the
 * activity alive and in the foreground, clear the activity's pending-task slot, and call
 * onLauncherDisabled instead when ReleaseFlags is active. Kind 0 settles the PiP window from
 * PipCoordinator state and saved prefs. Kind 1 replaces the activity's Choreographer frame
 * callback with a new one that wraps a FrameTask. Any other kind walks a fixed order of overlays,
 * dialogs, pickers and the floating button inside runCatching.
 */
package app.boot

import android.os.Looper
import android.os.SystemClock
import android.view.Choreographer
import app.overlay2.ReleaseFlags
import app.floating.FloatingButton
import app.launcher.ui.ActionRunnable
import app.launcher.ui.ArgRunnable
import app.launcher.ui.LauncherOverlay
import app.launcher.ui.MainActivityRunnable
import app.launcher.ui.OverlayDialogs
import app.launcher.ui.ViewInsets
import app.launcher.ui.ViewStyler
import app.localmusic.LocalMusicRef
import app.log.DebugLog
import app.lyrics.LyricWindowController
import app.music.MusicActions
import app.music.MusicDialogs
import app.panels.PanelActions
import app.panels.PanelDialogs
import app.panels.PanelOverlay
import app.panels.PanelTiming
import app.pip.DockVisibility
import app.pip.PipCoordinator
import app.settings.PanelController
import app.settings.SettingsActions
import app.settings.SettingsScrim
import app.shortcut.ShortcutActions
import app.shortcut.ShortcutOverlay
import app.tasks.FrameTask
import com.fenvevia.qiangu.launcher.MainActivity
import com.fenvevia.qiangu.launcher.instrumentnav.InstrumentCastModule

/**
 * LauncherResumeTask — deferred MainActivity work, selected by [kind]:
 *   - 0: desktop resume side effects (dock, lyric window, PiP restore).
 *   - 1: frame-synced layout refresh through a Choreographer callback.
 *   - other: brings overlays, dialogs and pickers back to the front.
 *
 * Each task only runs while its [generation] is still the activity's current one.
 */
class LauncherResumeTask(
    val generation: Int,
    val activity: MainActivity,
    val kind: Int,
) : Runnable {
    override fun run() {
        when (kind) {
            0 -> {
                // The pending slot is cleared only after the generation check passes, so a stale
                // task returns without touching pendingResumeTask.
                if (generation == activity.resumeGeneration && activity.isAlive() && activity.isForeground()) {
                    activity.pendingResumeTask = null
                    // With ReleaseFlags active, none of the desktop resume steps below run.
                    if (ReleaseFlags.isActive()) {
                        activity.onLauncherDisabled()
                    } else {
                        DesktopState.setSuspended(false)
                        // reorderController is nullable, so the refresh is skipped when the dock
                        // row has none.
                        activity.requireBinding().dockRow.reorderController?.refresh()
                        LyricWindowController.onLauncherResumed(activity)
                        // Exactly one PiP branch runs. A pending dock mode comes first, then an
                        // already parked window, then a showing window. Saved prefs are read only
                        // when none of these apply.
                        val pendingDock = PipCoordinator.pendingMode
                        val pip = PipCoordinator.window
                        if (pendingDock != null) {
                            // pendingMode is consumed before it is acted on, so the next resume
                            // does not see it again.
                            PipCoordinator.pendingMode = null
                            // If the window is parked in the requested mode, it is unparked rather
                            // than rebuilt, and the persisted pip_saved_parked flag is reset to
                            // false.
                            if (pip.parked && pip.parkedMode == pendingDock) {
                                pip.unpark(activity)
                                LanguageManager.getPrefs(activity).edit().putBoolean("pip_saved_parked", false)
                                    .apply()
                                PipCoordinator.onResumeHandled()
                            } else {
                                // A window parked in a different mode, or one that is not parked
                                // at all, gets the pending mode applied directly.
                                PipCoordinator.applyMode(activity, pendingDock, true)
                            }
                        } else if (pip.parked) {
                            PipCoordinator.onResumeHandled()
                        } else if (pip.isShowing()) {
                            // A window that is already showing is reattached to this activity. The
                            // follow-up runnable is posted to the decor view, and that post is
                            // skipped when the activity has no window.
                            pip.reattach(activity)
                            activity.window?.decorView?.post(MainActivityRunnable(activity, 5))
                            PipCoordinator.onResumeHandled()
                        } else {
                            activity.preparePipRestore()

                            // The saved mode is trimmed and matched case-sensitively. For example,
                            // " dual " gives DUAL, while "Dual" or a missing value gives OFF.
                            val restore = when (LanguageManager.getPrefs(activity).getString("pip_saved_mode", null)?.trim()) {
                                "single" -> DockVisibility.SINGLE
                                "dual" -> DockVisibility.DUAL
                                else -> DockVisibility.OFF
                            }
                            // restoreScheduled stops repeated resumes from posting a second
                            // restore. It is set here before posting and is not reset anywhere in
                            // this method.
                            if (restore != DockVisibility.OFF && !PipCoordinator.restoreScheduled) {
                                PipCoordinator.restoreScheduled = true
                                // delayNextRestore works once: it makes this restore wait 1200 ms
                                // and is then cleared, so the next restore posts with a 0 ms
                                // delay.
                                val delay = if (PipCoordinator.delayNextRestore) 1200L else 0L
                                PipCoordinator.delayNextRestore = false
                                val task = ArgRunnable(activity, 14, restore)
                                // The posted runnable is also stored in
                                // PipCoordinator.restoreTask, next to the flag.
                                PipCoordinator.restoreTask = task
                                PipCoordinator.handler.postDelayed(task, delay)
                            }
                        }

                        InstrumentCastModule.onDesktopResumed(activity)

                        // The layout is updated only once uptime reaches PanelTiming.nextLayoutAt.
                        // For example, with nextLayoutAt at 5000 and uptime at 4900, the update is
                        // skipped on this resume.
                        if (SystemClock.uptimeMillis() >= PanelTiming.nextLayoutAt) {
                            activity.updateLayout()
                        }
                    }
                }
            }
            1 -> {
                // This uses the same guard as kind 0, but checked against frameGeneration and
                // pendingFrameTask.
                if (generation == activity.frameGeneration && activity.isAlive() && activity.isForeground()) {
                    activity.pendingFrameTask = null
                    if (ReleaseFlags.isActive()) {
                        activity.onLauncherDisabled()
                    } else {
                        // Unlike kind 0, this checks viewBinding for null before calling
                        // requireBinding. The dock refresh is skipped when the views are not
                        // bound, but updateLayout still runs.
                        if (activity.viewBinding != null) {
                            activity.requireBinding().dockRow.reorderController?.refresh()
                        }
                        activity.updateLayout()
                        LauncherOverlay.resume()
                        ActivityRegistry.refreshNavBar()
                        // IntRef and ObjectRef are the Kotlin runtime's mutable boxes. frameState
                        // is one box shared with the FrameTask.
                        val frameState = kotlin.jvm.internal.Ref.IntRef()
                        // The frame task receives a reference to itself through this holder.
                        val self = kotlin.jvm.internal.Ref.ObjectRef<Any?>()
                        val task = FrameTask(generation, activity, frameState, self, 18)
                        // self is filled in after construction, because the task cannot refer to
                        // itself in its own constructor call.
                        self.element = task

                        // The previous frame callback is removed before the new one is stored, so
                        // this path leaves only one of its callbacks posted for the activity.
                        activity.frameCallback?.let { Choreographer.getInstance().removeFrameCallback(it) }

                        val residence = LauncherFrameCallback(activity, task)

                        activity.frameCallback = residence

                        // The new FrameTask goes into pendingFrameTask. This is the slot a current
                        // kind 1 task clears when it starts.
                        activity.pendingFrameTask = task

                        // The callback is posted last, after frameCallback and pendingFrameTask
                        // already point at this task's objects.
                        Choreographer.getInstance().postFrameCallback(residence)
                    }
                }
            }
            else -> {
                // This kind needs the activity alive but not in the foreground. An exception
                // inside runCatching stops the remaining steps but does not escape run.
                if (generation == activity.bringToFrontGeneration && activity.isAlive()) {
                    val result = runCatching {
                        LyricWindowController.restoreOnTop()

                        val homeState = HomeOverlay.state
                        if (homeState.attached && homeState.shown) {
                            val handler = HomeOverlay.handler
                            val action = HomeOverlayActions.bringToFront
                            // On the main looper the action runs at once. From any other thread it
                            // goes to the front of the overlay's handler queue, ahead of work
                            // already queued there. The overlays and dialogs below use the same
                            // pattern.
                            if (Looper.myLooper() == Looper.getMainLooper()) {
                                action.invoke()
                            } else {
                                handler.postAtFrontOfQueue(ActionRunnable(15, action))
                            }
                        }

                        // The app list is styled, refreshed and padded only when it is neither
                        // finishing nor destroyed and has an overlay root.
                        val appList = ActivityRegistry.currentAppList()
                        if (appList != null && !appList.isFinishing && !appList.isDestroyed) {
                            val view = appList.overlayRoot()
                            if (view != null) {
                                ViewStyler.style(appList, view)
                                // The drawer shows its loaded apps again.
                                appList.refreshApps()
                                ViewInsets.apply(view, ActivityRegistry.appListPadding(appList))
                            }
                        }

                        val shortcutState = ShortcutOverlay.state
                        if (shortcutState.attached && shortcutState.shown) {
                            val handler = ShortcutOverlay.handler
                            val action = ShortcutActions.bringToFront
                            if (Looper.myLooper() == Looper.getMainLooper()) {
                                action.invoke()
                            } else {
                                handler.postAtFrontOfQueue(ActionRunnable(15, action))
                            }
                        }

                        // Pickers only have their window style reapplied, and a null picker is
                        // skipped.
                        ActivityRegistry.currentShortcutPicker()?.let { ActivityRegistry.reapplyWindowStyle(it) }

                        val panelState = PanelOverlay.state
                        if (panelState.attached && panelState.shown) {
                            val handler = PanelOverlay.handler
                            val action = PanelActions.bringOverlayToFront
                            if (Looper.myLooper() == Looper.getMainLooper()) {
                                action.invoke()
                            } else {
                                handler.postAtFrontOfQueue(ActionRunnable(15, action))
                            }
                        }

                        val musicDialog = MusicDialogs.dialog
                        if (musicDialog != null && musicDialog.isShowing()) {
                            val handler = MusicDialogs.handler
                            val action = MusicActions.bringToFront
                            if (Looper.myLooper() == Looper.getMainLooper()) {
                                action.invoke()
                            } else {
                                handler.postAtFrontOfQueue(ActionRunnable(15, action))
                            }
                        }

                        ActivityRegistry.currentMusicAppPicker()?.let { ActivityRegistry.reapplyWindowStyle(it) }

                        val panelDialog = PanelDialogs.dialog
                        if (panelDialog != null && panelDialog.isShowing()) {
                            val handler = PanelDialogs.handler
                            val action = PanelActions.bringDialogToFront
                            if (Looper.myLooper() == Looper.getMainLooper()) {
                                action.invoke()
                            } else {
                                handler.postAtFrontOfQueue(ActionRunnable(15, action))
                            }
                        }

                        ActivityRegistry.currentNavAppPicker()?.let { ActivityRegistry.reapplyWindowStyle(it) }

                        val localMusic = LocalMusicRef.current()
                        if (localMusic != null && !localMusic.isFinishing && !localMusic.isDestroyed) {
                            ActivityRegistry.reapplyWindowStyle(localMusic)
                        }

                        val settingsState = PanelController.state
                        if (settingsState.attached && settingsState.shown) {
                            val handler = PanelController.handler
                            val action = SettingsActions.bringToFront
                            if (Looper.myLooper() == Looper.getMainLooper()) {
                                action.invoke()
                            } else {
                                handler.postAtFrontOfQueue(ActionRunnable(15, action))
                            }
                        }

                        val settings = LanguageManager.getActiveActivity()
                        // The !! on scrimView below depends on this null check.
                        if (settings != null && !settings.isFinishing && !settings.isDestroyed &&
                            settings.scrimView != null
                        ) {
                            ActivityRegistry.reapplyWindowStyle(settings)
                            SettingsScrim.apply(settings, settings.scrimView!!)
                        }

                        val primaryDialog = OverlayDialogs.primary
                        if (primaryDialog != null && primaryDialog.isShowing()) {
                            // Each dialog callback is wrapped on its own, so an exception from the
                            // primary one does not stop the secondary dialog or the floating
                            // button from being handled.
                            try {
                                primaryDialog.onBringToFront?.invoke()
                            } catch (e: Throwable) {
                            }
                        }
                        val secondaryDialog = OverlayDialogs.secondary
                        if (secondaryDialog != null && secondaryDialog.isShowing()) {
                            try {
                                secondaryDialog.onBringToFront?.invoke()
                            } catch (e: Throwable) {
                            }
                        }

                        val floating = FloatingButton.view
                        if (floating != null) {
                            // The reattach uses the stored FloatingButton.context and falls back
                            // to the view's own context when none is stored.
                            val resumeContext = FloatingButton.context ?: floating.context
                            FloatingButton.reattach(resumeContext, floating)
                        }
                    }
                    if (result.exceptionOrNull() != null) {
                        DebugLog
                    }
                }
            }
        }
    }
}
