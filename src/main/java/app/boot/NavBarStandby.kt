package app.boot

import android.content.Context
import android.util.Log
import com.fenvevia.qiangu.launcher.LauncherNavBarAccessibilityService

/** Whether the custom nav bar stands by: its accessibility host runs and holds the overlay. */
object NavBarStandby {
    fun isActive(): Boolean = LauncherNavBarAccessibilityService.instance?.navBar != null
}

/** Brings the custom nav bar up when the OEM bar is off and the bar is not standing by yet. */
object NavBarStandbyStarter {
    fun start(context: Context) {
        NavBarBootCoordinator.scheduleRecover(context.applicationContext, "standby", "system-bars", false)
    }
}

/** The custom nav bar can be shown: its accessibility service is bound. */
object NavBarAvailability {
    fun isAvailable(context: Context): Boolean = NavBarBootCoordinator.isBound(context)
}

/** Stops the nav bar's climate Core engine when the bar no longer needs it. */
object NavBarService {
    /** Pauses the engine once no listener is left (BridgeTask 3 keeps it while one is). */
    fun runCoreStandbyTeardown(context: Context) {
        NavBarAcBridge.mainHandler.removeCallbacks(NavBarAcBridge.idleShutdownTask)
        NavBarAcBridge.mainHandler.post(BridgeTask(3))
    }

    /** With the OEM bar back, the engine started for the custom bar pauses until it shows again. */
    fun suspendStartedCoreUntilCoShow(tag: String) {
        if (!NavBarAcBridge.engineRunning.get()) return
        Log.i("NavBarService", "suspend nav bar Core engine ($tag)")
        NavBarAcBridge.mainHandler.removeCallbacks(NavBarAcBridge.idleShutdownTask)
        NavBarAcBridge.mainHandler.post(BridgeTask(3))
    }
}
