package app.trafficlight

import android.os.SystemClock

/**
 * One countdown result for the overlay. [isReady] false means only [state] is shown; [heading] is
 * the approach angle 0..359, or -1 when unknown.
 */
data class DeviceInfo(
    val dist: Int,
    val phases: List<TrafficLightPhase>,
    val isReady: Boolean,
    val state: DisplayStatus,
    val heading: Int,
) {
    /** Seconds left on the first phase that is counting down, 0 when none is. */
    val remainingSeconds: Long
        get() = phases.firstOrNull { it.remainSeconds > 0L }?.remainSeconds ?: 0L

    /** The status line shown for this result. */
    val status: DisplayStatus
        get() = state

    /** When this result was built (elapsed realtime), outside equals. */
    val builtAt: Long = SystemClock.elapsedRealtime()

    /** A ready result is expired once the longest of its countdowns has run out. */
    val expired: Boolean
        get() = isReady && SystemClock.elapsedRealtime() - builtAt >= (phases.maxOfOrNull { it.remainSeconds } ?: 0L) * 1000L

    companion object {
        /** The session generation (TrafficLightManager.generation); results of an older one are dropped. */
        @Volatile @JvmField var stateVersion = 0
    }
}
