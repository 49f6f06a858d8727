package app.music

import android.content.Context
import android.util.Log
import app.boot.DefrostWriteCallback
import app.boot.NavBarAcBridge
import app.boot.NavBarActionTask
import app.launcher.task.LauncherTask
import app.launcher.ui.BarLayoutAction
import app.launcher.ui.PickerResultCallback
import app.panel.PanelHolder
import app.retry.RetryScheduler
import app.widget.ItemController
import app.widget.ListController
import com.fenvevia.qiangu.launcher.ac.AcCoreServiceLauncher
import com.fenvevia.qiangu.launcher.ac.nav.NavBarAcStateReader
import java.util.concurrent.atomic.AtomicBoolean

/**
 * kind picks the branch: 0 applies the boot source, 1 schedules a retry, 2 reports a range change,
 * 3 reports a size change, and any other value reads state for the path in target.
 */
class TaskRunnable(val target: Any?, val value: Int, val extra: Int, val kind: Int) : Runnable {
    /**
     * The block becomes target, so kind 1 casts it back to a function.
     */
    constructor(value: Int, extra: Int, block: () -> Unit) : this(block, value, extra, 1)
    constructor(value: Int, context: Context, extra: Int) : this(context, value, extra, 0)

    @Suppress("UNCHECKED_CAST")
    override fun run() {
        when (this.kind) {
            0 -> {
                // Only the newest boot attempt may apply the source
                if (value != MediaBootManager.generation) return
                val ctx = target as Context
                val source = MembershipStatus.bootSource(ctx)
                val applied = MediaBootManager.applyNow(ctx, source)
                // extra is a zero-based try count and is logged one-based, so extra 0 prints
                // try=1.
                Log.i("MediaBootSource", "boot apply try=${extra + 1} source=${source.label} ok=$applied")
                // A failed try leaves the other queued tries in place.
                if (!applied) return
                MediaBootManager.cancelPending()
            }
            1 -> {
                // Each hop passes value on one lower.
                RetryScheduler.schedule(extra, value - 1, target as () -> Unit)
            }
            2 -> {
                (target as ListController).owner.observer.onRangeChanged(value, extra)
            }
            3 -> {
                val holder = target as PanelHolder
                (holder.controller as ItemController).listener.onSizeChanged(value, extra)
            }
            else -> {
                val path = target as String
                // Set once the read result has been handed to the main thread
                var handedOff = false
                try {
                    runCatching {
                        val appContext = NavBarAcBridge.appContext ?: return@runCatching
                        val clientReady = NavBarAcBridge.getClient().isConnected
                        // The timeout is 0 ms when the client is connected, 1000 ms if the core
                        // binder is available, and 5000 ms otherwise.
                        val timeoutMs = when {
                            clientReady -> 0L
                            AcCoreServiceLauncher.isCoreBinderAvailable() -> 1000L
                            else -> 5000L
                        }
                        val appliedSource = AtomicBoolean(false)
                        val running = NavBarAcStateReader.readPower(appContext, NavBarAcBridge.getClient(), timeoutMs, path, PickerResultCallback(value, path, appliedSource))
                        // This is set right after the read returns. Later exceptions are logged
                        // but no longer reset readInProgress.
                        handedOff = true
                        NavBarAcBridge.mainHandler.post(LauncherTask(value, running, path, appliedSource))
                        if (running.hasPower()) {
                            NavBarAcStateReader.fillExtras(NavBarAcBridge.getClient(), path, running, DefrostWriteCallback(extra, value, 0), BarLayoutAction(extra, value, path))
                        }
                    }.exceptionOrNull()?.let { th ->
                        Log.w("NavBarAcBridge", "executeStateRead($path)", th)
                    }
                } finally {
                    // This is reached when the context was missing or the read threw, so
                    // readInProgress does not stay set.
                    if (!handedOff) {
                        NavBarAcBridge.readInProgress.set(false)
                        if (NavBarAcBridge.stateListener != null) {
                            NavBarAcBridge.mainHandler.post(NavBarActionTask(29))
                        }
                    }
                }
            }
        }
    }
}
