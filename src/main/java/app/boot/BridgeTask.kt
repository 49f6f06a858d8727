package app.boot

import android.util.Log
import com.fenvevia.qiangu.launcher.ac.nav.NavBarAcStateReader

/**
 * Main-thread jobs of [NavBarAcBridge]: 0 one connect poll, 1 one state read (run on the bridge's
 * command thread, applied back on the main thread), 2 drops the power reading when no data came,
 * 3 pauses the AC sync once idle, 4 republishes the connection state after the live-connecting
 * flag changed.
 */
class BridgeTask(val kind: Int) : Runnable {
    override fun run() {
        val bridge = NavBarAcBridge
        when (kind) {
            0 -> {
                if (!bridge.engineRunning.get()) return
                if (bridge.isConnected()) {
                    bridge.notifyConnectionState()
                    bridge.refreshState("connect")
                    return
                }
                bridge.connectTries++
                runCatching { bridge.client.connectAsync() }
                    .onFailure { Log.w("NavBarAcBridge", "connect poll failed: ${it.message}") }
                bridge.notifyConnectionState()
                bridge.scheduleConnectPoll("poll", immediate = false)
            }
            1 -> {
                val context = bridge.appContext ?: return
                val source = bridge.lastReadSource ?: "read"
                runCatching {
                    bridge.commandExecutor.execute {
                        val snapshot = runCatching {
                            NavBarAcStateReader.readSnapshot(context, bridge.client, source = source)
                        }.getOrNull() ?: return@execute
                        bridge.mainHandler.post { bridge.applySnapshot(snapshot) }
                    }
                }.onFailure { Log.w("NavBarAcBridge", "read enqueue failed: ${it.message}") }
            }
            2 -> bridge.setDataReady(false)
            3 -> {
                // Idle pause: with no listener left the engine stops polling and reading; the next
                // attachListener starts it again.
                if (bridge.stateListeners.isNotEmpty() || !bridge.engineRunning.compareAndSet(true, false)) return
                bridge.cancelConnectPoll()
                bridge.mainHandler.removeCallbacks(bridge.readTask)
                bridge.setLiveConnecting(false)
                bridge.notifyConnectionState()
            }
            4 -> bridge.notifyConnectionState()
        }
    }
}
