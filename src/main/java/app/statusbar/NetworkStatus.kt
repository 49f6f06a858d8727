package app.statusbar

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities

/**
 * The kind of the active network ("WIFI", "MOBILE", ...), kept from the connectivity broadcasts
 * ([app.music.MultiEventReceiver] type 3).
 */
object NetworkStatus {
    @JvmField @Volatile var appContext: Context? = null
    @JvmField @Volatile var networkTypeName: String = ""

    /** The name of a legacy ConnectivityManager network type; empty when unknown. */
    @Suppress("DEPRECATION")
    fun typeName(type: Int): String = when (type) {
        ConnectivityManager.TYPE_MOBILE -> "MOBILE"
        ConnectivityManager.TYPE_WIFI -> "WIFI"
        ConnectivityManager.TYPE_BLUETOOTH -> "BLUETOOTH"
        ConnectivityManager.TYPE_ETHERNET -> "ETHERNET"
        ConnectivityManager.TYPE_VPN -> "VPN"
        else -> ""
    }

    /** Reads the active network's transport again; no network clears the name. */
    fun refresh() {
        val cm = appContext?.getSystemService(ConnectivityManager::class.java) ?: return
        val caps = runCatching { cm.getNetworkCapabilities(cm.activeNetwork) }.getOrNull()
        networkTypeName = when {
            caps == null -> ""
            caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "WIFI"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "MOBILE"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH) -> "BLUETOOTH"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ETHERNET"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN) -> "VPN"
            else -> networkTypeName
        }
    }
}
