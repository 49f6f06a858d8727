package app.trafficlight

import com.xlsyn.light.bean.LightPhase

/** Builds status-only results and reads an SDK phase against the clock. */
object DeviceInfoFactory {

    /** The light showing at a moment and the milliseconds it has left. */
    data class LightCountdown(val state: Int, val remainMillis: Long)

    fun forStatus(status: DisplayStatus): DeviceInfo =
        DeviceInfo(0, emptyList(), false, status, -1)

    fun resultFor(status: DisplayStatus): DeviceInfo = forStatus(status)

    fun fromStatus(status: DisplayStatus): DeviceInfo = forStatus(status)

    /**
     * The current light until curEndTime, then the next one until nextEndTime (epoch ms); null
     * once both have passed or no end time is known.
     */
    fun readState(phase: LightPhase, nowMs: Long): LightCountdown? {
        val curEnd = phase.curEndTime.toLong()
        if (curEnd > nowMs) return LightCountdown(phase.curState, curEnd - nowMs)
        val nextEnd = phase.nextEndTime.toLong()
        if (nextEnd > nowMs && phase.nextState != 0) return LightCountdown(phase.nextState, nextEnd - nowMs)
        return null
    }

    /** The countdown shown for the phase: whole seconds left, rounded up; 0 when unknown. */
    fun remainingMillis(phase: LightPhase, nowMs: Long): Long {
        val current = readState(phase, nowMs) ?: return 0L
        return (current.remainMillis + 999L) / 1000L
    }
}
