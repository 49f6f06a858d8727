package app.launcher.ui

/**
 * A clock layout step posted for one refresh epoch; it does nothing once the clock's epoch moved
 * on. Kind 0 follows a date fit and shifts the clock lines again to the new widest line; kind 1
 * follows a shift and fits the date to the shifted clock.
 */
class ClockLayoutTask(
    private val epoch: Int,
    private val clock: DesktopClock,
    private val kind: Int,
) : Runnable {
    override fun run() {
        if (epoch != clock.generation || !clock.host.hasBinding()) return
        when (kind) {
            0 -> clock.shiftClockViews(false)
            else -> clock.postClockLayout()
        }
    }
}
