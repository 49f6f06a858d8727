/*
 * Runs one deferred action in one of three ways picked by mode. The first two act only while a
 * generation value still equals the myGeneration captured at creation, so a task posted before a
 * newer one started does nothing. Any other mode runs the action inside a worker session that is
 * flagged active for as long as the action runs.
 */
package app.launcher.task

import android.util.Log
import app.boot.AdbStateNotifier
import app.cynetor.CyneTorSound as DoorVolumeGuard
import app.log.DebugLog

class DeferredActionTask(
    val myGeneration: Int,
    val mode: Int,
    val action: () -> Unit
) : Runnable {

    override fun run() {
        when (mode) {
            0 -> {
                if (myGeneration == CyneTorSound.generation.get()) {
                    CyneTorSound.player = null
                    CyneTorSound.currentPath = null
                    action.invoke()
                }
            }
            1 -> {
                // The identity check also makes this task a no-op once another restorer has
                // replaced it, and clearing the field first lets it run at most once.
                if (myGeneration == DoorVolumeGuard.generation && DoorVolumeGuard.volumeRestorer === action) {
                    DoorVolumeGuard.volumeRestorer = null
                    action.invoke()
                }
            }
            else -> {
                val workerFlag = AdbStateNotifier.workerActive
                workerFlag.set(true)
                try {
                    AdbStateNotifier.enterSession(myGeneration)
                    action.invoke()
                } catch (e: Throwable) {
                    Log.w("LocalAdb", "adb work failed", e)
                    DebugLog.log("\u8c03\u8bd5\u901a\u9053\u5e72\u6d3b\u5931\u8d25: " + e.message)
                } finally {
                    workerFlag.set(false)
                }
            }
        }
    }
}
