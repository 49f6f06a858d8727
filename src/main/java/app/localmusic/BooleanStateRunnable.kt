package app.localmusic

import app.boot.NavBarAcBridge
import com.fenvevia.qiangu.launcher.LauncherNavBarAccessibilityService

/**
 * Hands a boolean state to the main thread; [kind] picks the receiver:
 * 0 rescans the local music library (no music screen is open to pick the refresh up);
 * 7 expands or collapses the nav bar panel;
 * 9 reacts to the vehicle core link going up or down.
 */
class BooleanStateRunnable(private val state: Boolean, private val kind: Int) : Runnable {
    override fun run() {
        when (kind) {
            0 -> {
                if (!state) return
                val context = LocalMusicState.appContext ?: return
                LocalMusicState.rescan(context)
            }
            7 -> LauncherNavBarAccessibilityService.instance?.navOverlay?.updateVisibility(state)
            9 -> {
                if (state) {
                    NavBarAcBridge.cancelConnectPoll()
                    NavBarAcBridge.resetConnectBringUp("connected")
                    NavBarAcBridge.refreshIfConnected()
                } else {
                    NavBarAcBridge.scheduleConnectPoll("disconnected", immediate = false)
                }
                NavBarAcBridge.notifyConnectionState()
            }
        }
    }
}
