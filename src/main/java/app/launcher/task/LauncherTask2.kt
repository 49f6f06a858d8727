/*
 * Runs one small posted job, selected by opCode, against shared singletons: the door sound, engine
 * state polling and dispatch, local music listeners and playback restore, memory snapshots and the
 * lyrics overlay. Each job reads shared state when it runs rather than when it was posted, so it
 * acts on whatever is current at that moment. Several codes have identical bodies, and any code
 * not listed falls through to the last branch, which rebinds the lyrics panel.
 */
package app.launcher.task

import app.cynetor.CyneTorMonitor
import app.rentalor.EngineStateMonitor
import app.localmusic.LocalMusicState
import app.localmusic.LocalMusicUtils
import app.localmusic.MemoryMonitor
import app.localmusic.PlaybackResumer
import app.lyrics.LyricsOverlay
import com.fenvevia.qiangu.launcher.ac.CoreLifecycleCoordinator
import com.fenvevia.qiangu.launcher.localmusic.LocalMusicPlaybackService

class LauncherTask2(val opCode: Int) : Runnable {

    override fun run() {
        when (opCode) {
            0 -> {
                // Stops only the built-in door sound; any other current path is left playing.
                if (CyneTorSound.currentPath == "door_builtin") {
                    CyneTorSound.stopAll()
                }
            }
            // Kinds 1 to 8 are left out: nothing constructs them and the CyneTorMonitor members they call (retryTrunk, startMonitoring, queryState, allowHazardClosedAutoRestore) exist nowhere.
            9 -> {
                val context = EngineStateMonitor.appContext
                // Without an app context the job does nothing, and no retry is started from here.
                if (context != null) {
                    try {
                        // A throw from connecting or from the poll below is handled by
                        // retryConnect rather than propagated.
                        CoreLifecycleCoordinator.ensureConnected(context, true, 4000L)
                        if (EngineStateMonitor.listenerCount.get() > 0) {
                            EngineStateMonitor.internalPoll()
                        }
                    } catch (e: Throwable) {
                        EngineStateMonitor.retryConnect()
                    }
                }
            }
            10 -> {
                // Cleared before the checks so a later poll can be scheduled even when nothing is
                // dispatched now.
                EngineStateMonitor.pollScheduled = false
                // Needs both a positive listener count and actual listeners; lastDispatchMs
                // changes only when a dispatch really happens.
                if (EngineStateMonitor.listenerCount.get() > 0 && EngineStateMonitor.hasListeners()) {
                    EngineStateMonitor.lastDispatchMs = System.currentTimeMillis()
                    // Both listener lists get values from the same snapshot, read once.
                    EngineStateMonitor.dispatchSnapshot()
                }
            }
            11 -> {
                // Same dispatch as code 10, but it neither clears pollScheduled nor stamps
                // lastDispatchMs.
                if (EngineStateMonitor.listenerCount.get() > 0 && EngineStateMonitor.hasListeners()) {
                    EngineStateMonitor.dispatchSnapshot()
                }
            }
            12 -> {
                EngineStateMonitor.internalPoll()
            }
            13 -> {
                EngineStateMonitor.internalPoll()
            }
            14 -> {
                EngineStateMonitor.internalPoll()
            }
            15 -> {
                EngineStateMonitor.internalPoll()
            }
            // Kind 16 is left out: nothing constructs it and LocalMusicActivity.isRestoredPlay/lastA800AdjActiveTs exist nowhere.
            17 -> {
                val pending = LocalMusicState.pending
                if (pending != null) {
                    // Taking pending and clearing it first delivers each pending state at most
                    // once.
                    LocalMusicState.pending = null
                    // A pending state from another version is dropped silently, e.g. pending
                    // version 3 while current is 4 reaches no listener.
                    if (pending.version == LocalMusicState.current.version) {
                        val iterator = LocalMusicState.listeners.iterator()
                        while (iterator.hasNext()) {
                            try {
                                // Each listener's failure is swallowed so the remaining listeners
                                // still run.
                                iterator.next().invoke(pending)
                            } catch (e: Throwable) {
                            }
                        }
                    }
                }
            }
            18 -> {
                val iterator = LocalMusicState.listeners.iterator()
                while (iterator.hasNext()) {
                    try {
                        // Codes 18 and 19 push the current state, not a pending one, and do no
                        // version check.
                        iterator.next().invoke(LocalMusicState.current)
                    } catch (e: Throwable) {
                    }
                }
            }
            19 -> {
                val iterator = LocalMusicState.listeners.iterator()
                while (iterator.hasNext()) {
                    try {
                        iterator.next().invoke(LocalMusicState.current)
                    } catch (e: Throwable) {
                    }
                }
            }
            20 -> {
                val context = LocalMusicPlaybackService.appContext
                val inProgress = LocalMusicPlaybackService.restoreInProgress
                val attempts = LocalMusicPlaybackService.restoreAttempts
                // Fields are read before appContext is cleared, so a repeat run of this code finds
                // no context and clears the restore state instead.
                LocalMusicPlaybackService.appContext = null
                if (context != null) {
                    LocalMusicUtils.restorePlayback(context, inProgress, attempts)
                } else {
                    LocalMusicUtils.clearRestoreState()
                }
            }
            21 -> {
                val attempts = PlaybackResumer.retryCount
                val context = PlaybackResumer.pendingContext
                // The context is taken once; a second run before it is set again resumes nothing.
                PlaybackResumer.pendingContext = null
                if (context != null) {
                    PlaybackResumer.resumeWithRetry(context, attempts)
                }
            }
            22 -> {
                MemoryMonitor.refreshMemorySnapshot()
            }
            23 -> {
                val iterator = MemoryMonitor.listeners.iterator()
                while (iterator.hasNext()) {
                    try {
                        iterator.next().invoke()
                    } catch (e: Throwable) {
                    }
                }
            }
            24 -> {
                val context = LyricsOverlay.appContext
                // Schedules a refresh only while the overlay is active, its panel is hidden and
                // lyrics should show for this context.
                if (context != null &&
                    LyricsOverlay.active.get() &&
                    !LyricsOverlay.panel.isShowing() &&
                    LyricsOverlay.shouldShowLyrics(context, false)
                ) {
                    LyricsOverlay.scheduleRefresh(context)
                }
            }
            25 -> {
                if (LyricsOverlay.active.get()) {
                    // Refreshes at once when no scroll is pending or scrolling is not possible;
                    // the scroll is rescheduled in either case.
                    if (!LyricsOverlay.scrollScheduled || !LyricsOverlay.canScroll()) {
                        LyricsOverlay.refreshNow()
                    }
                    LyricsOverlay.scheduleScroll()
                }
            }
            26 -> {
                if (LyricsOverlay.active.get()) {
                    if (!LyricsOverlay.scrollScheduled || !LyricsOverlay.canScroll()) {
                        LyricsOverlay.refreshNow()
                    }
                    LyricsOverlay.scheduleScroll()
                }
            }
            27 -> {
                if (LyricsOverlay.active.get()) {
                    LyricsOverlay.panel.update()
                }
            }
            28 -> {
                // Unlike codes 25 and 26, this refreshes unconditionally, but the whole step is
                // skipped while the overlay is suppressed.
                if (LyricsOverlay.active.get() && !LyricsOverlay.isSuppressed()) {
                    LyricsOverlay.refreshNow()
                    LyricsOverlay.scheduleScroll()
                }
            }
            else -> {
                if (LyricsOverlay.active.get()) {
                    // Unbinds the panel before refreshing and rescheduling the scroll.
                    LyricsOverlay.panel.bind(null)
                    LyricsOverlay.refreshNow()
                    LyricsOverlay.scheduleScroll()
                }
            }
        }
    }
}
