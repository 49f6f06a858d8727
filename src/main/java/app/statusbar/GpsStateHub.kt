package app.statusbar

import android.content.BroadcastReceiver
import android.content.Context
import android.location.LocationManager
import android.os.Handler
import android.os.Looper
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger

/**
 * Whether GPS is switched on, for the status-bar cover's GPS icon. The cover registers [receiver]
 * for the location-provider broadcasts and counts its users in [refCount]; each broadcast calls
 * [refresh], which tells [listeners] when the state changed.
 */
object GpsStateHub {
    @JvmField @Volatile var appContext: Context? = null
    @JvmField val refCount = AtomicInteger(0)
    @JvmField @Volatile var receiver: BroadcastReceiver? = null
    @JvmField val listeners = CopyOnWriteArrayList<(Boolean) -> Unit>()

    private val mainHandler = Handler(Looper.getMainLooper())

    /** The last state read; null until read after [clearState]. */
    @Volatile private var cached: Boolean? = null

    fun clearState() {
        cached = null
    }

    fun gpsAvailable(): Boolean = cached ?: readState().also { cached = it }

    /** Reads the state again and tells the listeners when it changed. */
    fun refresh() {
        val now = readState()
        if (cached == now) return
        cached = now
        for (listener in listeners) mainHandler.post { listener(now) }
    }

    private fun readState(): Boolean {
        val app = appContext ?: return false
        val manager = app.getSystemService(LocationManager::class.java) ?: return false
        return runCatching { manager.isProviderEnabled(LocationManager.GPS_PROVIDER) }.getOrDefault(false)
    }
}
