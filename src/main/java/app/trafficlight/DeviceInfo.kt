package app.trafficlight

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
}
