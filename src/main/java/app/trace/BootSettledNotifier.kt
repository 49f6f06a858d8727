package app.trace

import android.content.Context
import android.os.SystemClock
import app.log.Logger
import java.util.concurrent.atomic.AtomicBoolean

/** Marks the boot as settled (desktop and its services up) once per process. */
object BootSettledNotifier {

    @JvmField val settled = AtomicBoolean(false)

    fun notifySettled(context: Context) {
        if (!settled.compareAndSet(false, true)) return
        context.applicationContext.getSharedPreferences("launcher_prefs", Context.MODE_PRIVATE)
            .edit().putLong("boot_settled_elapsed_ms", SystemClock.elapsedRealtime()).apply()
        Logger.flow("启动已稳定")
    }
}
