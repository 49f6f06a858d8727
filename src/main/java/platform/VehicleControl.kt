package platform

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.util.Log
import app.boot.AdbExecutor
import app.boot.AdbKeyProvider
import app.boot.buildPermissionGrantCommands
import java.util.concurrent.Executors

/**
 * Grants the launcher its own missing permissions through the head unit's local ADB during the
 * first-launch setup. The callbacks run on the main thread: [onGranted] once every grant command
 * ran (or none was needed), [onFailed] when ADB could not run them.
 */
object VehicleControl {
    private const val TAG = "VehicleControl"

    private val executor = Executors.newSingleThreadExecutor()
    private val mainHandler = Handler(Looper.getMainLooper())

    fun requestSelfPermissionProcess(activity: Activity, onGranted: () -> Unit, onFailed: () -> Unit) {
        val app = activity.applicationContext
        executor.execute {
            val commands = buildPermissionGrantCommands(app)
            val result = if (commands.isEmpty()) Result.success("")
            else AdbExecutor.execute(AdbKeyProvider.key(), 0L, 0L, app.filesDir, commands)
            result.onFailure { Log.w(TAG, "self permission grant failed: ${it.message}") }
            mainHandler.post { if (result.isSuccess) onGranted() else onFailed() }
        }
    }
}
