/*
 * Delayed clock-shift task for ClockShiftController that captures a generation value when created
 * and calls shiftClockViews with its flag only if the owner's generation still equals it.
 */
package app.launcher.ui

// 仅当 owner 的代数仍与创建时一致才执行。
class GuardedRunnable(
    val expectedIndex: Int,
    val owner: ClockShiftController,
    val flag: Boolean,
    val variant: Int
) : Runnable {
    override fun run() {
        when (variant) {
            0 -> {
                val generation = this.owner.generation
                if (this.expectedIndex == generation) {
                    this.owner.shiftClockViews(this.flag)
                }
            }
            else -> {
                val generation = this.owner.generation
                if (this.expectedIndex == generation) {
                    this.owner.shiftClockViews(this.flag)
                }
            }
        }
    }
}
