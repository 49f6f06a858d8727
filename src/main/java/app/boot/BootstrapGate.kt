package app.boot

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.fenvevia.qiangu.launcher.ac.BydPermissionHelper
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Grants the launcher its missing vehicle-control (AC) permissions through the head unit's local
 * ADB, once the user has authorized local ADB. [start] blocks, so it runs off the main thread.
 */
object BootstrapGate {
    private const val TAG = "NavBarAcBootstrap"

    @JvmField val handler = Handler(Looper.getMainLooper())

    private val running = AtomicBoolean(false)

    /** Local ADB is authorized and its channel can be reached. */
    fun isAdbReady(context: Context): Boolean {
        val authorized = context.applicationContext.getSharedPreferences("launcher_prefs", Context.MODE_PRIVATE)
            .getBoolean("local_adb_authorized", false)
        return authorized && AdbExecutor.canConnect(AdbKeyProvider.key())
    }

    /** True when no AC permission is missing any more. */
    fun ensureReady(context: Context): Boolean = BydPermissionHelper.missing(context.applicationContext).isEmpty()

    fun start(context: Context) {
        val app = context.applicationContext
        if (ensureReady(app) || !running.compareAndSet(false, true)) return
        try {
            if (!isAdbReady(app)) {
                Log.i(TAG, "skip: local ADB not ready")
                return
            }
            val commands = BydPermissionHelper.missing(app).map { "pm grant ${app.packageName} $it 2>&1" }
            AdbExecutor.execute(AdbKeyProvider.key(), 0L, 0L, app.filesDir, commands)
                .onSuccess { Log.i(TAG, "granted: ${ensureReady(app)}") }
                .onFailure { Log.w(TAG, "grant failed: ${it.message}") }
        } finally {
            running.set(false)
        }
    }
}
