/*
 * Runs one of two follow-ups to an ADB connection attempt, chosen by which constructor built it.
 * The (owner, onDone, enable) order takes the path that calls afterAdbConnected and
 * onAdbAuthorized. The (owner, enable, onDone) order takes the other path. Both paths clear
 * owner.pending, refresh the HubSettingsPanel returned by owner.callback and call onDone. The
 * first path then either opens a core connection or posts a delayed follow-up.
 */
package app.launcher.ui

import android.os.Handler
import android.os.Looper
import app.boot.CoreConnector
import app.boot.NavBarBootCoordinator
import app.boot.VehicleControlGate

class AdbToggleAction : () -> Unit {
    /**
     * Holds 0 or 1, fixed by the constructor used; any value other than 0 takes the second branch
     * of invoke.
     */
    private val mode: Int
    private val owner: AdbClient
    private val onDone: (() -> Unit)?
    private val enable: Boolean

    /**
     * Only the order of the parameters tells the two constructors apart, so swapping enable and
     * onDone at a call site silently switches the path.
     */
    constructor(owner: AdbClient, onDone: (() -> Unit)?, enable: Boolean) {
        mode = 0
        this.owner = owner
        this.onDone = onDone
        this.enable = enable
    }

    constructor(owner: AdbClient, enable: Boolean, onDone: (() -> Unit)?) {
        mode = 1
        this.owner = owner
        this.enable = enable
        this.onDone = onDone
    }

    override fun invoke() {
        when (mode) {
            0 -> {
                val pending = false
                owner.pending = pending
                val quiet = false
                owner.quiet = quiet
                val callback = owner.host
                val bootController: NavBarBootController = callback.getNavBarBootController()
                // Before the banner is hidden and the overlay is redrawn, the boot controller is
                // stopped: pending work is cancelled, polling is turned off, lastTime is reset to
                // 0 and the prompt flag is cleared.
                bootController.cancelPending()
                bootController.polling = false
                bootController.lastTime = 0L
                bootController.promptShown = false
                bootController.hideBanner()
                val overlayController = bootController.activity.navBarBootOverlayController
                overlayController.refresh()
                ToastHelper.showResource(callback, false, 2131821429)
                val invoke = owner.callback.invoke() as HubSettingsPanel
                invoke.refreshCurrentView()
                AppUtils.afterAdbConnected(callback)
                NavBarBootCoordinator.onAdbAuthorized(
                    callback.applicationContext,
                )
                // onDone runs before owner.onResult; either may be null and is then skipped.
                val adbPath = onDone
                adbPath?.invoke()
                val quietPath = owner.onResult
                quietPath?.invoke()
                val settingsPath = callback.prefs()
                val settingsFile = settingsPath.getBoolean(
                    "first_launch_setup_complete",
                    false,
                )
                val vehPath = VehicleControlGate
                val vehFile = vehPath.isApplied(callback.applicationContext)
                // The core connection (6000 ms argument, reason "manual_adb_connect") starts only
                // when enable is true, first_launch_setup_complete is true (a missing key counts
                // as false) and VehicleControlGate reports applied. Otherwise EntityDao(owner, 1)
                // is posted on the main looper 800 ms later; for example, enable=true before setup
                // completes takes the delayed post.
                if (enable && settingsFile && vehFile) {
                    val enablePath = CoreConnector
                    val enableFile = callback.applicationContext
                    enablePath.connect(enableFile, 6000L, "manual_adb_connect", null)
                } else {
                    Handler(
                        Looper.getMainLooper(),
                    )
                        .postDelayed(EntityDao(owner, 1), 800L)
                }
                return Unit
            }
            else -> {
                val pending = false
                owner.pending = pending
                // quiet must be read before it is cleared on the next line, because the saved
                // value chooses reset() over startPolling().
                val quiet = owner.quiet
                owner.quiet = false
                val activity = owner.host
                if (quiet) {
                    activity.getNavBarBootController().reset()
                } else {
                    activity.getNavBarBootController().startPolling()
                }
                // Only a call with enable false writes local_adb_authorized=false; with enable
                // true the stored flag is left as it was.
                if (!enable) {
                    activity.prefs().edit()
                        .putBoolean("local_adb_authorized", false)
                        .apply()
                }
                val invoke = owner.callback.invoke() as HubSettingsPanel
                invoke.refreshCurrentView()
                ToastHelper.showResource(activity, true, 2131820574)
                onDone?.invoke()
                return Unit
            }
        }
    }
}
