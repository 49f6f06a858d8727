package app.music

import android.content.Context
import app.boot.BootstrapGate
import app.boot.NavBarAcBridge
import app.boot.NavBarActionLambda
import app.boot.NavBarActionTask
import app.boot.NavBarBootCoordinator
import app.launcher.ui.ActionRunnable
import app.steeringwheel.SwcControl

/**
 * Startup work selected by [mode]:
 * 0 builds the first playback snapshot if none exists yet and then posts the block,
 * 1 starts the AC bridge and runs the block as an AC action,
 * 2 starts the [BootstrapGate],
 * anything else runs the block once nav recovery is ready.
 *
 * @param context   launcher process context
 * @param statSink  block to run; optional for modes 0 and 2, required otherwise
 */
class StartupTask(
    private val context: Context,
    private val statSink: (() -> Unit)?,
    private val mode: Int,
) : Runnable {

    override fun run() {
        when (mode) {
            0 -> {
                val cb = statSink
                // A snapshot is built only when none exists, so existing state is never replaced
                // here.
                val snap = if (MusicPlaybackHub.currentState == null) {
                    AppLabelFormatter.buildSnapshot(context)
                } else null
                if (snap != null) {
                    MusicPlaybackHub.currentState = snap
                    MusicPlaybackHub.mainHandler.post(SnapshotDispatchTask(snap, 1))
                }
                if (cb != null) MusicPlaybackHub.mainHandler.post(ActionRunnable(10, cb))
            }
            1 -> {
                // Modes 1 and the default require a block and throw if it is null.
                val cb = statSink!!
                // A fresh generation is taken before the engine starts and is passed along with
                // the action.
                val gen = ++SwcControl.actionGeneration
                NavBarAcBridge.startEngine(context)
                SwcControl.runAcAction(gen, 6, cb)
            }
            2 -> {
                val cb = statSink
                val handler = BootstrapGate.handler
                try {
                    BootstrapGate.start(context)
                } finally {
                    if (cb != null) handler.post(NavBarActionTask(23))
                }
            }
            else -> {
                val cb = statSink!!
                // When nav recovery is not ready, the block is skipped without a retry.
                if (NavBarBootCoordinator.isNavRecoverReady(context)) {
                    cb()
                }
            }
        }
    }

    /**
     * Uses mode 2 with a non-null block, so task 23 is always posted after start.
     */
    constructor(context: Context) : this(context, { NavBarActionLambda.ACTION_19.invoke() }, 2)

}
