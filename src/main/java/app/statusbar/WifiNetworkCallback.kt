package app.statusbar

import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities

/**
 * Network callbacks of the status bar. Kind 1 follows the Wi-Fi network for [WifiStatus]: every
 * change reads the Wi-Fi state again on the main thread.
 */
class WifiNetworkCallback(private val kind: Int) : ConnectivityManager.NetworkCallback() {

    override fun onAvailable(network: Network) = changed()

    override fun onLost(network: Network) = changed()

    override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) = changed()

    private fun changed() {
        if (kind == 1) {
            WifiStatus.handler.removeCallbacks(WifiStatus.recheckTask)
            WifiStatus.handler.post(WifiStatus.recheckTask)
        }
    }
}
