package app.launcher.ui

import android.content.Context
import android.provider.Settings
import app.boot.AdbExecutor
import java.net.InetSocketAddress
import java.net.Socket

/** Whether the head unit's own adbd can be asked for an authorisation. */
object AdbDeviceProbe {

    /**
     * True when USB/ADB debugging is switched on in the system settings, or when the local adbd
     * answers on 127.0.0.1:5555 within 300 ms.
     */
    @JvmStatic
    fun isAvailable(context: Context): Boolean {
        val enabled = runCatching {
            Settings.Global.getInt(context.contentResolver, Settings.Global.ADB_ENABLED, 0) == 1
        }.getOrDefault(false)
        if (enabled) return true
        return runCatching {
            Socket().use { it.connect(InetSocketAddress("127.0.0.1", AdbExecutor.PORT), 300) }
            true
        }.getOrDefault(false)
    }
}
