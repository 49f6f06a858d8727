package app.boot

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.util.Log
import com.fenvevia.qiangu.launcher.LauncherNavBarAccessibilityService
import com.fenvevia.qiangu.launcher.ac.nav.NavBarAcCoreConnection
import com.fenvevia.qiangu.launcher.padrotation.PadRotationIpc
import org.json.JSONObject

/**
 * Small deferred jobs of the boot, overlay and climate code, picked by [kind]:
 * 0 shows the deferred app list, 1 redraws after the halo switch, 8/10/11 re-apply the forced
 * orientation, 12 opens the overlay-permission screen, 18 and 19 bring up the climate Core
 * connection (live use and engine start, on the bridge's command thread), 25 rotates the screen
 * through the Core, 29 writes the car screen mode.
 */
class BootReadyTask(val context: Context, val kind: Int) : Runnable {
    override fun run() {
        when (kind) {
            0 -> {
                AppListOverlay.pendingShow = null
                AppListOverlay.loadAndShow(context)
            }
            1 -> {
                LauncherHelper.requestNavInit()
                LauncherHelper.mainActivity()?.takeIf { !it.isFinishing && !it.isDestroyed }?.refreshLayout()
            }
            8, 10, 11 -> {
                LauncherHelper.mainActivity()?.takeIf { !it.isFinishing && !it.isDestroyed }?.let {
                    ForceLandscape.applyOrientation(it)
                }
                LauncherNavBarAccessibilityService.instance?.navBar?.refreshWindowOrientation()
            }
            12 -> {
                val intent = Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + context.packageName))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                runCatching { context.startActivity(intent) }
                    .onFailure { Log.w("ForceLandscape", "overlay permission screen: ${it.message}") }
            }
            18 -> {
                val connected = connectCore()
                NavBarAcBridge.mainHandler.post {
                    NavBarAcBridge.setLiveConnecting(false)
                    NavBarAcBridge.notifyConnectionState()
                    if (connected) NavBarAcBridge.refreshState("live")
                    else NavBarAcBridge.scheduleConnectPoll("live-connect-fail", immediate = false)
                }
            }
            19 -> {
                val connected = connectCore()
                NavBarAcBridge.mainHandler.post {
                    NavBarAcBridge.notifyConnectionState()
                    if (connected) NavBarAcBridge.refreshState("engine-start")
                    else NavBarAcBridge.scheduleConnectPoll("engine-connect-fail", immediate = false)
                }
            }
            25 -> {
                // The nav bar's rotate button: the Core turns the screen (value 2 rotates it).
                if (connectCore()) {
                    val params = JSONObject().put(PadRotationIpc.KEY_VALUE, 2)
                    val response = NavBarAcBridge.client.sendCommand(PadRotationIpc.CMD_SET, params, 3000L)
                    if (!response.success) Log.w("SystemNavAction", "rotate: core refused")
                } else {
                    Log.w("SystemNavAction", "rotate: core unavailable")
                }
            }
            29 -> {
                try {
                    ThemeCarScreen.syncSystemScreenMode(context)
                } catch (e: Throwable) {
                    ThemeCarScreen.failedMode = ThemeCarScreen.pendingMode
                    Log.w("ThemeCarScreen", "write sys_screen_mode", e)
                    ThemeCarScreen.reportWriteFailure(e)
                } finally {
                    ThemeCarScreen.writeInProgress.set(false)
                }
            }
        }
    }

    private fun connectCore(): Boolean = runCatching {
        NavBarAcCoreConnection.ensureConnected(context.applicationContext, NavBarAcBridge.client)
    }.onFailure { Log.w("NavBarAcBridge", "core connect failed: ${it.message}") }.getOrDefault(false)
}
