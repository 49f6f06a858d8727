package app.launcher

/**
 * Guards the desktop while another launcher screen starts over it: until [guardUntil] (uptime
 * ms) the desktop skips its resume and stop handling as [suppressResume] and [suppressStop] say,
 * and opens closer together than 50 ms are dropped under [lock].
 */
object LaunchGuard {
    @JvmField val lock = Any()

    @JvmField @Volatile var lastOpenAt = 0L

    @JvmField @Volatile var suppressResume = false
    @JvmField @Volatile var suppressStop = false
    @JvmField @Volatile var guardUntil = 0L

    fun reset() {
        suppressResume = false
        suppressStop = false
        guardUntil = 0L
    }
}
