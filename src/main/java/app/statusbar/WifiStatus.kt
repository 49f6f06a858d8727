package app.statusbar

import android.content.BroadcastReceiver
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.wifi.WifiManager
import android.os.Handler
import android.os.Looper
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger

/**
 * Wi-Fi for the status-bar cover's signal icon. The cover counts its users in [refCount] and
 * registers [receiver] ([app.music.MultiEventReceiver] type 6) and [networkCallback] on the first
 * one; [listeners] hear every changed [WifiState], on the main thread.
 */
object WifiStatus {
    @JvmField @Volatile var appContext: Context? = null
    @JvmField val refCount = AtomicInteger(0)
    @JvmField @Volatile var receiver: BroadcastReceiver? = null
    @JvmField @Volatile var connectivityManager: ConnectivityManager? = null
    @JvmField @Volatile var networkCallback: WifiNetworkCallback? = null
    @JvmField val listeners = CopyOnWriteArrayList<(WifiState) -> Unit>()
    @JvmField val handler = Handler(Looper.getMainLooper())

    /** The last state published; null until read. */
    @JvmField @Volatile var cachedInfo: WifiState? = null

    /** The connection as the last broadcast told it; null when no broadcast said. */
    @JvmField @Volatile var connected: Boolean? = null

    /** Reads the state again, 400 ms after a disconnect and on every network callback. */
    @JvmField val recheckTask = Runnable { refresh() }

    fun unregisterAll() {
        val app = appContext
        receiver?.let { r -> app?.let { runCatching { it.unregisterReceiver(r) } } }
        receiver = null
        val cm = connectivityManager
        networkCallback?.let { cb -> cm?.let { runCatching { it.unregisterNetworkCallback(cb) } } }
        networkCallback = null
        connectivityManager = null
        handler.removeCallbacks(recheckTask)
    }

    fun resetState() {
        connected = null
    }

    fun currentSnapshot(): WifiState = cachedInfo ?: read(connected).also { cachedInfo = it }

    fun showConnected() = publish(read(true))

    fun showDisconnected() = publish(read(false))

    fun refresh() = publish(read(connected))

    fun publish(state: WifiState) {
        if (state == cachedInfo) return
        cachedInfo = state
        for (listener in listeners) handler.post { listener(state) }
    }

    /** The live state; [connectedHint] wins over the connectivity check when given. */
    private fun read(connectedHint: Boolean?): WifiState {
        val app = appContext ?: return WifiState(false, false, 0, false)
        val wifi = app.applicationContext.getSystemService(WifiManager::class.java)
        val enabled = runCatching { wifi?.isWifiEnabled == true }.getOrDefault(false)
        if (!enabled) return WifiState(false, false, 0, false)
        val cm = connectivityManager ?: app.getSystemService(ConnectivityManager::class.java)
        val caps = runCatching { cm?.getNetworkCapabilities(cm.activeNetwork) }.getOrNull()
        val onWifi = caps?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true
        val isConnected = connectedHint ?: onWifi
        if (!isConnected) return WifiState(true, false, 0, false)
        @Suppress("DEPRECATION")
        val rssi = runCatching { wifi?.connectionInfo?.rssi }.getOrNull()
        @Suppress("DEPRECATION")
        val level = if (rssi == null) 0 else WifiManager.calculateSignalLevel(rssi, 5)
        val validated = onWifi && caps?.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) == true
        return WifiState(true, true, level, validated)
    }
}
