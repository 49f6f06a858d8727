package app.apps

import android.os.Looper
import android.widget.TextView
import java.time.Duration
import app.launcher.ui.ToastHelper
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/**
 * Runs the main looper while background threads work, until [done] holds or [timeoutMs] pass; the
 * looper's clock moves on with the wait, so short delayed posts run too.
 */
fun awaitMain(timeoutMs: Long = 10_000, done: () -> Boolean): Boolean {
    val end = System.currentTimeMillis() + timeoutMs
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        if (done()) return true
        Thread.sleep(20)
    }
    return false
}

/** The text of the launcher's last toast (its popup, or the system toast it falls back to). */
fun lastToastText(): String? =
    (ToastHelper.popup?.contentView as? TextView)?.text?.toString() ?: ShadowToast.getTextOfLatestToast()

/** The head unit's ANDROID_ID, which a real device always has (Robolectric starts without one). */
fun giveDeviceAnId(context: android.content.Context) {
    android.provider.Settings.Secure.putString(context.contentResolver, android.provider.Settings.Secure.ANDROID_ID, "0123456789abcdef")
}

/** The head unit is on a network with internet access (Robolectric's default network has none). */
fun goOnline(context: android.content.Context) {
    val manager = context.getSystemService(android.net.ConnectivityManager::class.java)
    val capabilities = org.robolectric.shadows.ShadowNetworkCapabilities.newInstance()
    shadowOf(capabilities).addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET)
    shadowOf(manager).setNetworkCapabilities(manager.activeNetwork, capabilities)
}
