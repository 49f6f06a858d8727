/*
 * Counts two kinds of interest. Users of the monitor are counted through start and stop. Readers
 * of door or trunk states are counted through the retain and release pairs. The first start
 * registers one listener with the core notification hub. It then connects and reads the retained
 * states on a single worker thread. The last stop unregisters that listener and forgets every
 * cached state. Each door state, whether read or pushed, becomes an open flag. It is posted to the
 * main thread as a StateUpdateTask keyed by role and as a DoorStateTask keyed by physical door.
 * The trunk is posted only as a DoorStateTask. Cached physical states are replayed to each
 * automation listener when it is added.
 */
package app.cynetor

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import app.solvivia.DoorEventDispatcher
import com.fenvevia.qiangu.launcher.ac.AcCoreServiceClient
import com.fenvevia.qiangu.launcher.ac.CoreLifecycleCoordinator
import com.fenvevia.qiangu.launcher.ac.CoreNotificationHub
import com.fenvevia.qiangu.launcher.rentadex.RentaDexIpc
import com.fenvevia.qiangu.launcher.rentadex.RentaDexValues
import com.fenvevia.qiangu.launcher.vehicle.VehicleDriveSidePrefs
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONObject

/**
 * Door and trunk states from the body core, for two kinds of listeners: the door warning
 * ([pendingFrontCallbacks], by role: driver / passenger / rear doors / trunk) and the automation
 * rules ([pendingRearCallbacks], by physical door). Door states are read only while someone
 * retains them, the trunk likewise. Listener calls run on the main thread.
 */
internal object CyneTorMonitor {
    private const val TAG = "CyneTorMonitor"
    /**
     * Each core read waits at most this long. The reads of one sync run one after another on the
     * worker, so a sync with doors and trunk retained issues five reads and can take up to 5 ×
     * 3000 = 15000 ms.
     */
    private const val READ_TIMEOUT_MS = 3000L

    val mainHandler = Handler(Looper.getMainLooper())
    /**
     * A single worker thread, so connect attempts and read rounds never overlap and run in the
     * order they were queued.
     */
    val executor: ExecutorService = Executors.newSingleThreadExecutor()

    val pendingFrontCallbacks = CopyOnWriteArrayList<DoorWarningListenerBridge>()
    val pendingRearCallbacks = CopyOnWriteArrayList<DoorEventDispatcher>()

    /**
     * Counts start calls not yet matched by stop. Only the start that finds it at 0 and the stop
     * that leaves it at 0 do any work.
     */
    private val users = AtomicInteger(0)
    private val doorRetainCount = AtomicInteger(0)
    private val trunkRetainCount = AtomicInteger(0)
    /**
     * One fixed instance, so the remove in stop takes off exactly what start added.
     */
    private val coreListener = AcNotificationHandler()

    /**
     * Replaced on every start, including starts after the first. The worker and the drive-side
     * lookups read it.
     */
    @Volatile private var appContext: Context? = null
    /**
     * While false, syncDoors returns at once and the retain calls queue no read.
     */
    @Volatile private var started = false

    // Door-warning side, by role; null = not known yet.
    @Volatile private var driverOpen: Boolean? = null
    @Volatile private var passengerOpen: Boolean? = null
    @Volatile private var leftRearWarnOpen: Boolean? = null
    @Volatile private var rightRearWarnOpen: Boolean? = null
    @Volatile private var trunkWarnOpen: Boolean? = null

    // Automation side, by physical door; null = not known yet.
    @Volatile private var leftFrontOpen: Boolean? = null
    @Volatile private var rightFrontOpen: Boolean? = null
    @Volatile private var leftRearOpen: Boolean? = null
    @Volatile private var rightRearOpen: Boolean? = null
    @Volatile private var trunkOpen: Boolean? = null

    fun isStarted(): Boolean = started

    /**
     * These accessors map to the role fields as follows. getDriveSideLeftOpen and
     * getDriveSideRightOpen use driverOpen and passengerOpen. The FrontLeft and FrontRight pair
     * use the left and right rear warning states. getRearLeftLastState uses the trunk warning
     * state.
     */
    fun getDriveSideLeftOpen(): Boolean? = driverOpen
    fun setDriveSideLeftOpen(value: Boolean?) { driverOpen = value }
    fun getDriveSideRightOpen(): Boolean? = passengerOpen
    fun setDriveSideRightOpen(value: Boolean?) { passengerOpen = value }
    fun getFrontLeftLastState(): Boolean? = leftRearWarnOpen
    fun setFrontLeftLastState(value: Boolean?) { leftRearWarnOpen = value }
    fun getFrontRightLastState(): Boolean? = rightRearWarnOpen
    fun setFrontRightLastState(value: Boolean?) { rightRearWarnOpen = value }
    fun getRearLeftLastState(): Boolean? = trunkWarnOpen
    fun setRearLeftLastState(value: Boolean?) { trunkWarnOpen = value }

    /**
     * Accessors for the physical-door fields. getCachedState reads the same fields, selected by
     * VehicleDoor.
     */
    fun getLeftFrontState(): Boolean? = leftFrontOpen
    fun setLeftFrontState(value: Boolean?) { leftFrontOpen = value }
    fun getRightFrontState(): Boolean? = rightFrontOpen
    fun setRightFrontState(value: Boolean?) { rightFrontOpen = value }
    fun getLeftRearState(): Boolean? = leftRearOpen
    fun setLeftRearState(value: Boolean?) { leftRearOpen = value }
    fun getRightRearState(): Boolean? = rightRearOpen
    fun setRightRearState(value: Boolean?) { rightRearOpen = value }
    fun getTrunkState(): Boolean? = trunkOpen
    fun setTrunkState(value: Boolean?) { trunkOpen = value }

    /** Last known state of a physical door, null while unknown. */
    fun getCachedState(door: VehicleDoor): Boolean? = when (door) {
        VehicleDoor.LEFT_FRONT -> leftFrontOpen
        VehicleDoor.RIGHT_FRONT -> rightFrontOpen
        VehicleDoor.LEFT_REAR -> leftRearOpen
        VehicleDoor.RIGHT_REAR -> rightRearOpen
        VehicleDoor.TRUNK -> trunkOpen
    }

    fun hasDoorSubscribers(): Boolean = doorRetainCount.get() > 0

    /**
     * Returns the live counter, not a snapshot of its value.
     */
    fun getTrunkRetainCount(): AtomicInteger = trunkRetainCount

    /** SDK callbacks are real changes; initial reads are not. */
    fun isUnsolicited(data: JSONObject): Boolean = data.optBoolean("fromCallback", false)

    // ── start / stop (reference counted: door warning and automation) ──

    fun attach(context: Context) = start(context)

    /**
     * Drops one user, exactly like stop; it does not reset the count.
     */
    fun releaseAll() = stop()

    fun start(context: Context) {
        // Set before the count check, so a later start with another context still replaces the
        // saved application context.
        appContext = context.applicationContext
        if (users.getAndIncrement() != 0) return
        started = true
        CoreNotificationHub.addListener(coreListener)
        // The first sync runs in the same worker task, after the connect attempt, whether that
        // attempt returned or threw. syncDoors reads nothing if the client is still not connected.
        executor.execute {
            val ctx = appContext ?: return@execute
            try {
                CoreLifecycleCoordinator.ensureConnected(ctx, true, 4000L)
            } catch (t: Throwable) {
                Log.w(TAG, "connect: ${t.message}")
            }
            syncDoors(false)
        }
    }

    fun stop() {
        // The count never goes below 0. An unmatched stop leaves it at 0 but still runs the
        // teardown below again.
        if (users.updateAndGet { if (it > 0) it - 1 else 0 } > 0) return
        started = false
        CoreNotificationHub.removeListener(coreListener)
        // All cached states, door and trunk, are cleared here, so listeners added later get no
        // replay of old values. The retain counts are left unchanged.
        clearDoorStates()
        trunkWarnOpen = null
        trunkOpen = null
    }

    fun addListener(listener: DoorEventDispatcher) {
        // addIfAbsent keeps a listener from being called twice per change. Adding the same
        // listener again still replays the known states to it.
        pendingRearCallbacks.addIfAbsent(listener)
        // Known states are replayed to the new listener (kinds follow DoorListenerTask).
        leftFrontOpen?.let { mainHandler.post(DoorListenerTask(listener, it, 0)) }
        rightFrontOpen?.let { mainHandler.post(DoorListenerTask(listener, it, 1)) }
        leftRearOpen?.let { mainHandler.post(DoorListenerTask(listener, it, 2)) }
        rightRearOpen?.let { mainHandler.post(DoorListenerTask(listener, it, 3)) }
        // A null state, as after stop or a release, sends nothing for that door.
        trunkOpen?.let { mainHandler.post(DoorListenerTask(listener, it, 4)) }
    }

    fun removeListener(listener: DoorEventDispatcher) {
        pendingRearCallbacks.remove(listener)
    }

    // ── interest in doors / trunk ──

    fun retainDoorStates() {
        // Only the first retainer triggers a read, and only while started. If the monitor is not
        // started yet, the sync queued by the first start picks up the doors.
        if (doorRetainCount.getAndIncrement() == 0 && started) {
            executor.execute { syncDoors(false) }
        }
    }

    fun releaseDoorStates() {
        // Releasing more often than retained keeps the count at 0. Reaching 0 forgets both the
        // role and the physical door states, but the trunk states are left as they are.
        if (doorRetainCount.updateAndGet { if (it > 0) it - 1 else 0 } == 0) {
            clearDoorStates()
        }
    }

    fun retainTrunkState() {
        if (trunkRetainCount.getAndIncrement() == 0 && started) {
            executor.execute { syncDoors(false) }
        }
    }

    fun releaseTrunkState() {
        // Trunk states are forgotten on both sides only when the last trunk retainer leaves.
        if (trunkRetainCount.updateAndGet { if (it > 0) it - 1 else 0 } == 0) {
            trunkWarnOpen = null
            trunkOpen = null
        }
    }

    private fun clearDoorStates() {
        driverOpen = null
        passengerOpen = null
        leftRearWarnOpen = null
        rightRearWarnOpen = null
        leftFrontOpen = null
        rightFrontOpen = null
        leftRearOpen = null
        rightRearOpen = null
    }

    /** After a drive-side change the driver/passenger roles are derived again from the front doors. */
    fun flushPendingStates() {
        // With no saved context (no start yet), the roles stay as they are.
        val ctx = appContext ?: return
        val leftIsDriver = VehicleDriveSidePrefs.physicalLeftIsDriver(ctx)
        // Example: left is driver, leftFrontOpen is true and rightFrontOpen is null. Then
        // driverOpen becomes true and passengerOpen becomes null, and nothing is posted to
        // listeners.
        driverOpen = if (leftIsDriver) leftFrontOpen else rightFrontOpen
        passengerOpen = if (leftIsDriver) rightFrontOpen else leftFrontOpen
    }

    // ── reads (worker thread) ──

    /** Reads every retained door from the core; [notify] false marks the results as a resync. */
    fun syncDoors(notify: Boolean) {
        // Stops silently when the monitor is stopped or the core client is not connected. No retry
        // is scheduled here.
        if (!started) return
        val client = AcCoreServiceClient.getInstance()
        if (!client.isConnected) return
        // The four door reads run only while door states are retained. A failed read is skipped,
        // and the remaining reads still run.
        if (hasDoorSubscribers()) {
            readState(client, RentaDexIpc.CMD_GET_LEFT_FRONT_DOOR)?.let { notifyFrontDoors(it, true, notify) }
            readState(client, RentaDexIpc.CMD_GET_RIGHT_FRONT_DOOR)?.let { notifyFrontDoors(it, false, notify) }
            readState(client, RentaDexIpc.CMD_GET_LEFT_REAR_DOOR)?.let { notifyLeftRearDoor(it, notify) }
            readState(client, RentaDexIpc.CMD_GET_RIGHT_REAR_DOOR)?.let { notifyRightRearDoor(it, notify) }
        }
        if (trunkRetainCount.get() > 0) {
            readState(client, RentaDexIpc.CMD_GET_TRUNK_STATE)?.let { notifyTrunk(it, notify) }
        }
    }

    /**
     * Returns the "state" integer. It returns null on an unsuccessful response, on missing data,
     * on a missing field, or on any thrown error; each of these is logged.
     */
    private fun readState(client: AcCoreServiceClient, command: String): Int? {
        return try {
            val resp = client.sendCommand(command, null, READ_TIMEOUT_MS)
            val data = resp.data
            if (!resp.success || data == null) {
                Log.w(TAG, "$command failed: ${resp.error}")
                return null
            }
            val state = data.optInt("state", Int.MIN_VALUE)
            if (state == Int.MIN_VALUE) null else state
        } catch (t: Throwable) {
            Log.w(TAG, "$command: ${t.message}")
            null
        }
    }

    // ── state changes → listeners (main thread) ──

    /** [leftSide] is the physical left front door; its role follows the drive side. */
    fun notifyFrontDoors(state: Int, leftSide: Boolean, notify: Boolean) {
        // This is the same no-state mark that readState turns into null, so a postDoorState caller
        // passing it posts nothing.
        if (state == Int.MIN_VALUE) return
        val open = RentaDexValues.isOpen(state)
        val ctx = appContext
        // Without a saved context, the left door counts as the driver's. Example: left is driver
        // and leftSide is true, so true == true and kind 4 is posted. Right-hand drive with the
        // left door gives false == true, so kind 0 is posted.
        val isDriver = (ctx == null || VehicleDriveSidePrefs.physicalLeftIsDriver(ctx)) == leftSide
        mainHandler.post(StateUpdateTask(if (isDriver) 4 else 0, open, notify))
        // The physical task ignores the drive side: the left door is always LEFT_FRONT.
        mainHandler.post(DoorStateTask(if (leftSide) VehicleDoor.LEFT_FRONT else VehicleDoor.RIGHT_FRONT, open, notify))
    }

    fun notifyLeftRearDoor(state: Int, notify: Boolean) {
        if (state == Int.MIN_VALUE) return
        val open = RentaDexValues.isOpen(state)
        // Role tasks use kind 1 for the left rear and kind 3 for the right rear, next to 4 and 0
        // for the front doors.
        mainHandler.post(StateUpdateTask(1, open, notify))
        mainHandler.post(DoorStateTask(VehicleDoor.LEFT_REAR, open, notify))
    }

    fun notifyRightRearDoor(state: Int, notify: Boolean) {
        if (state == Int.MIN_VALUE) return
        val open = RentaDexValues.isOpen(state)
        mainHandler.post(StateUpdateTask(3, open, notify))
        mainHandler.post(DoorStateTask(VehicleDoor.RIGHT_REAR, open, notify))
    }

    /** The trunk task updates both listener kinds. */
    fun notifyTrunk(state: Int, notify: Boolean) {
        if (state == Int.MIN_VALUE) return
        // The trunk value is decoded with isTrunkOpen rather than isOpen, and a single task is
        // posted.
        mainHandler.post(DoorStateTask(VehicleDoor.TRUNK, RentaDexValues.isTrunkOpen(state), notify))
    }

    /**
     * Routes one physical door's raw state to the matching notify method, which checks it and
     * posts the tasks.
     */
    fun postDoorState(door: VehicleDoor, state: Int, notify: Boolean) {
        when (door) {
            VehicleDoor.LEFT_FRONT -> notifyFrontDoors(state, true, notify)
            VehicleDoor.RIGHT_FRONT -> notifyFrontDoors(state, false, notify)
            VehicleDoor.LEFT_REAR -> notifyLeftRearDoor(state, notify)
            VehicleDoor.RIGHT_REAR -> notifyRightRearDoor(state, notify)
            VehicleDoor.TRUNK -> notifyTrunk(state, notify)
        }
    }
}
