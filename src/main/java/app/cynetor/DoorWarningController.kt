/*
 * Turns the door-open warning preferences into a running setup and back. When any warning is
 * wanted, it registers one DoorWarningListenerBridge with CyneTorMonitor, holds the monitor's door
 * and trunk retains, and shows a window overlay whose panels blink for open doors. When none is
 * wanted, it undoes all of this and resets CyneTorSound. startWarning and stopWarning run under
 * one lock, and the atomic flags record which retains are held, so this object never takes a
 * retain twice without releasing it. updateWarningState chooses between start and stop from the
 * current preferences.
 */
package app.cynetor

import android.accessibilityservice.AccessibilityService
import android.content.Context
import android.view.WindowManager
import app.dispatch.MathUtils
import app.util.LauncherUtils
import com.fenvevia.qiangu.launcher.LauncherNavBarAccessibilityService
import java.util.concurrent.atomic.AtomicBoolean

internal object DoorWarningController {
    /**
     * Set when CyneTorMonitor.attach runs and cleared when releaseAll runs. It decides whether
     * startWarning attaches the monitor or only resyncs.
     */
    @JvmField
    val started = AtomicBoolean(false)

    /**
     * True while this object holds a retainDoorStates call that has not yet been released.
     */
    @JvmField
    val doorWarningActive = AtomicBoolean(false)

    /**
     * True while this object holds a retainTrunkState call that has not yet been released.
     */
    @JvmField
    val trunkWarningActive = AtomicBoolean(false)

    /**
     * startWarning and stopWarning synchronize on it. The other methods here do not take it
     * themselves.
     */
    @JvmField
    val lock = Any()

    /**
     * The single bridge this object has put in CyneTorMonitor.pendingFrontCallbacks; null means
     * none is registered.
     */
    @JvmField
    var listener: DoorWarningListenerBridge? = null

    /**
     * Created lazily by startWarning and always set to null by hideOverlay, so each restart builds
     * a new overlay.
     */
    @JvmField
    var overlay: CyneTorOverlay? = null

    /**
     * All four switches live in "launcher_prefs" and default to true, so with nothing stored every
     * warning counts as on.
     */
    fun isDoorWarningEnabled(context: Context): Boolean {
        return context.applicationContext.getSharedPreferences("launcher_prefs", Context.MODE_PRIVATE)
            .getBoolean("door_open_warn_enabled", true)
    }

    fun isSoundWarningEnabled(context: Context): Boolean {
        return context.applicationContext.getSharedPreferences("launcher_prefs", Context.MODE_PRIVATE)
            .getBoolean("door_open_warn_sound_enabled", true)
    }

    /**
     * updateWarningState never reads this switch, so it cannot start or stop the warning by
     * itself.
     */
    fun isStillSoundEnabled(context: Context): Boolean {
        return context.applicationContext.getSharedPreferences("launcher_prefs", Context.MODE_PRIVATE)
            .getBoolean("door_open_warn_still_sound_enabled", true)
    }

    fun isTrunkWarningEnabled(context: Context): Boolean {
        return context.applicationContext.getSharedPreferences("launcher_prefs", Context.MODE_PRIVATE)
            .getBoolean("door_open_warn_trunk_enabled", true)
    }

    fun setSoundIntervalSec(context: Context, seconds: Int) {
        // Out-of-range input is clamped before it is stored, e.g. 1 becomes 3 and 90 becomes 60.
        val safe = MathUtils.clamp(
            seconds,
            3,
            60
        )
        context.applicationContext.getSharedPreferences("launcher_prefs", Context.MODE_PRIVATE)
            .edit()
            .putInt("door_open_warn_sound_interval_sec", safe)
            .apply()
        // The new value is pushed to CyneTorSound at once instead of waiting for the next start.
        CyneTorSound.appContext = context.applicationContext
        CyneTorSound.applySettings(context)
    }

    fun getSoundIntervalSec(context: Context): Int {
        // The read value is clamped too, and a missing value gives 10 seconds.
        return MathUtils.clamp(
            context.applicationContext.getSharedPreferences("launcher_prefs", Context.MODE_PRIVATE)
                .getInt("door_open_warn_sound_interval_sec", 10),
            3,
            60
        )
    }

    fun updateWarningState(context: Context) {
        // Without a running accessibility service nothing happens, neither start nor stop.
        val service = LauncherNavBarAccessibilityService.instance ?: return
        // The sound switch alone is enough to start, although it creates no overlay.
        if (
            isDoorWarningEnabled(context) ||
            isSoundWarningEnabled(context) ||
            isTrunkWarningEnabled(context)
        ) {
            startWarning(service)
        } else {
            stopWarning()
        }
    }

    fun startWarning(service: AccessibilityService) {
        synchronized(lock) {
            val appContext = service.applicationContext
            // The bridge is registered before the monitor attaches, so it is already in
            // pendingFrontCallbacks when the first readings fan out.
            attachListener(service)

            // Only the first start attaches the monitor. Later calls keep the attachment and
            // resync instead.
            if (started.compareAndSet(false, true)) {
                CyneTorMonitor.attach(appContext)
                updateDoorWarning(appContext)
                updateTrunkWarning(appContext)
            } else {
                updateDoorWarning(appContext)
                updateTrunkWarning(appContext)
                if (CyneTorMonitor.isStarted()) {
                    // On a repeat start, the known states are pushed back through the monitor's
                    // notify methods on its executor, with true as 1, false as 0 and the last flag
                    // false. A door whose state is still null is skipped.
                    CyneTorMonitor.executor.execute {
                        CyneTorMonitor.getDriveSideLeftOpen()?.let {
                            CyneTorMonitor.notifyFrontDoors(if (it) 1 else 0, true, false)
                        }
                        CyneTorMonitor.getDriveSideRightOpen()?.let {
                            CyneTorMonitor.notifyFrontDoors(if (it) 1 else 0, false, false)
                        }
                        CyneTorMonitor.getFrontLeftLastState()?.let {
                            CyneTorMonitor.notifyLeftRearDoor(if (it) 1 else 0, false)
                        }
                        CyneTorMonitor.getFrontRightLastState()?.let {
                            CyneTorMonitor.notifyRightRearDoor(if (it) 1 else 0, false)
                        }
                        CyneTorMonitor.getRearLeftLastState()?.let {
                            CyneTorMonitor.notifyTrunk(if (it) 1 else 0, false)
                        }
                    }
                }
            }

            // The overlay is needed only for a visual warning. With only sound enabled, it is
            // removed.
            if (
                isDoorWarningEnabled(appContext) ||
                isTrunkWarningEnabled(appContext)
            ) {
                val wm = service.getSystemService(Context.WINDOW_SERVICE) as WindowManager
                var ov = overlay
                // An existing overlay is reused and shown only if it is not attached, so repeated
                // starts add no second window.
                if (ov == null) {
                    ov = CyneTorOverlay(service, wm)
                    overlay = ov
                }
                if (!ov.isAttached) {
                    ov.show()
                }
                // Brings the panels' blinking in line with the stored states right after the
                // overlay is shown.
                updateDoorStates(appContext)
            } else {
                hideOverlay()
            }

            CyneTorSound.applySettings(appContext)
        }
    }

    fun stopWarning() {
        synchronized(lock) {
            // The bridge leaves pendingFrontCallbacks first, so door tasks that run after this no
            // longer reach it.
            listener?.let { CyneTorMonitor.pendingFrontCallbacks.remove(it) }
            listener = null

            // Each retain is released only while this object holds it, so a second stop releases
            // nothing twice.
            if (doorWarningActive.compareAndSet(true, false)) {
                CyneTorMonitor.releaseDoorStates()
            }

            if (trunkWarningActive.compareAndSet(true, false)) {
                CyneTorMonitor.releaseTrunkState()
            }

            if (started.compareAndSet(true, false)) {
                CyneTorMonitor.releaseAll()
            }

            hideOverlay()

            // Sound state returns to all doors closed and the driver position, and pending and
            // playing tones are stopped, so the next start begins with no door marked open.
            CyneTorSound.driverOpen = false
            CyneTorSound.passengerOpen = false
            CyneTorSound.leftRearOpen = false
            CyneTorSound.rightRearOpen = false
            CyneTorSound.trunkOpen = false
            CyneTorSound.lastPosition = DoorPosition.DRIVER
            CyneTorSound.cancelPending()
            CyneTorSound.stopAll()
            CyneTorSound.releaseTones()
            CyneTorSound.abandonFocus()
            CyneTorSound.appContext = null
            CyneTorSound.lastWarnTime = 0L
        }
    }

    fun updateDoorWarning(context: Context) {
        val wantsVisual = isDoorWarningEnabled(context)
        val wantsSound = isSoundWarningEnabled(context)
        // Both the visual and the sound warning need the door states, so the retain is kept while
        // either is on.
        if (wantsVisual || wantsSound) {
            if (doorWarningActive.compareAndSet(false, true)) {
                CyneTorMonitor.retainDoorStates()
            }
            return
        }
        // With both switches off, the retain is dropped and the four door panels stop blinking.
        // The trunk panel is left to updateTrunkWarning.
        if (doorWarningActive.compareAndSet(true, false)) {
            CyneTorMonitor.releaseDoorStates()
            overlay?.setBlinking(overlay?.frontLeftPanel, false, DoorPosition.DRIVER)
            overlay?.setBlinking(overlay?.frontRightPanel, false, DoorPosition.PASSENGER)
            overlay?.setBlinking(overlay?.rearLeftPanel, false, DoorPosition.LEFT_REAR)
            overlay?.setBlinking(overlay?.rearRightPanel, false, DoorPosition.RIGHT_REAR)
            CyneTorSound.applySettings(context)
        }
    }

    fun updateTrunkWarning(context: Context) {
        if (isTrunkWarningEnabled(context)) {
            if (trunkWarningActive.compareAndSet(false, true)) {
                CyneTorMonitor.retainTrunkState()
            }
            return
        }
        if (trunkWarningActive.compareAndSet(true, false)) {
            CyneTorMonitor.releaseTrunkState()
            overlay?.setBlinking(overlay?.overlayExtraPanel, false, DoorPosition.TRUNK)
            // The trunk is reported to CyneTorSound as closed, the same value the bridge sends
            // while the trunk switch is off.
            CyneTorSound.onDoorChanged(context, false, DoorPosition.TRUNK, true)
        }
    }

    /**
     * Each panel blinks only when its switch is on and the stored state is exactly true; a null
     * state counts as closed. getDriveSideLeftOpen feeds the driver panel, getDriveSideRightOpen
     * the passenger panel, getFrontLeftLastState and getFrontRightLastState the rear panels, and
     * getRearLeftLastState the trunk panel.
     */
    fun updateDoorStates(context: Context) {
        val showVisuals = isDoorWarningEnabled(context)
        overlay?.setBlinking(
            overlay?.frontLeftPanel,
            showVisuals && CyneTorMonitor.getDriveSideLeftOpen() == true,
            DoorPosition.DRIVER
        )
        overlay?.setBlinking(
            overlay?.frontRightPanel,
            showVisuals && CyneTorMonitor.getDriveSideRightOpen() == true,
            DoorPosition.PASSENGER
        )
        overlay?.setBlinking(
            overlay?.rearLeftPanel,
            showVisuals && CyneTorMonitor.getFrontLeftLastState() == true,
            DoorPosition.LEFT_REAR
        )
        overlay?.setBlinking(
            overlay?.rearRightPanel,
            showVisuals && CyneTorMonitor.getFrontRightLastState() == true,
            DoorPosition.RIGHT_REAR
        )
        overlay?.setBlinking(
            overlay?.overlayExtraPanel,
            isTrunkWarningEnabled(context) && CyneTorMonitor.getRearLeftLastState() == true,
            DoorPosition.TRUNK
        )
    }

    fun attachListener(service: AccessibilityService) {
        // A repeat call keeps the existing bridge and only reapplies the sound settings.
        if (listener != null) {
            CyneTorSound.applySettings(service.applicationContext)
            return
        }
        val bridge = DoorWarningListenerBridge(service)
        // addIfAbsent keeps the same bridge from being listed twice.
        CyneTorMonitor.pendingFrontCallbacks.addIfAbsent(bridge)

        // Replay the last known states to the new listener on the main thread
        val handler = CyneTorMonitor.mainHandler
        // Kinds follow ListenerCallbackTask: 4 driver, 0 passenger, 1 left rear, 2 right rear, 3
        // trunk. Null states are not replayed.
        CyneTorMonitor.getDriveSideLeftOpen()?.let {
            handler.post(ListenerCallbackTask(bridge, it, 4))
        }
        CyneTorMonitor.getDriveSideRightOpen()?.let {
            handler.post(ListenerCallbackTask(bridge, it, 0))
        }
        CyneTorMonitor.getFrontLeftLastState()?.let {
            handler.post(ListenerCallbackTask(bridge, it, 1))
        }
        CyneTorMonitor.getFrontRightLastState()?.let {
            handler.post(ListenerCallbackTask(bridge, it, 2))
        }
        CyneTorMonitor.getRearLeftLastState()?.let {
            handler.post(ListenerCallbackTask(bridge, it, 3))
        }
        listener = bridge
    }

    fun hideOverlay() {
        val current = overlay
        if (current != null) {
            // Blinking is switched off on every panel before the views are removed.
            val wm = current.windowManager
            current.setBlinking(current.frontLeftPanel, false, DoorPosition.DRIVER)
            current.setBlinking(current.frontRightPanel, false, DoorPosition.PASSENGER)
            current.setBlinking(current.rearLeftPanel, false, DoorPosition.LEFT_REAR)
            current.setBlinking(current.rearRightPanel, false, DoorPosition.RIGHT_REAR)
            current.setBlinking(current.overlayExtraPanel, false, DoorPosition.TRUNK)
            val root = current.overlayRoot
            // References are cleared and isAttached is reset before removal, so a removal that
            // fails still leaves the overlay marked detached.
            if (root != null) {
                current.overlayRoot = null
                current.frontLeftPanel = null
                current.frontRightPanel = null
                current.rearLeftPanel = null
                current.rearRightPanel = null
                current.overlayExtraPanel = null
                current.isAttached = false
                // removeViewImmediate is tried first. If it throws, removeView is tried, and any
                // error from that is ignored.
                try {
                    wm.removeViewImmediate(root)
                } catch (_: Throwable) {
                    try {
                        wm.removeView(root)
                    } catch (_: Throwable) {
                    }
                }
            }
        }
        // Cleared even when nothing was attached, so the next startWarning always builds a new
        // overlay.
        overlay = null
    }
}
