package parkac

import android.content.Context
import android.util.Log

/**
 * The on/off switch of a park auto-off monitor (climate, seat climate, daytime lights), kept in
 * launcher_prefs under [prefKey]. Turning it off also stops the monitor.
 */
open class ParkMonitorSwitch(private val prefKey: String) {

    @Volatile var running = false
        private set

    fun setEnabled(context: Context, enabled: Boolean) {
        context.applicationContext.getSharedPreferences("launcher_prefs", Context.MODE_PRIVATE)
            .edit().putBoolean(prefKey, enabled).apply()
        if (!enabled) stop()
    }

    fun stop() {
        if (running) Log.i("ParkMonitor", "stop $prefKey")
        running = false
    }
}
