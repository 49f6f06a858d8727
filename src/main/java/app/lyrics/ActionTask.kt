/*
 * When invoked, runs a fixed sequence of LyricController calls chosen by the integer id. Ids 0 and
 * 1 return without doing anything. Every other id cancels delayed work and clears the paused flag,
 * then schedules a scroll: 3, 5 and 6 update the lyric line in between, while all remaining ids
 * show the string loaded for one fixed id.
 */
package app.lyrics

internal class ActionTask(private val id: Int) : Function0<Unit> {
    override fun invoke() {
        when (id) {
            0, 1 -> return

            3, 5, 6 -> {
                LyricController.cancelDelayed()
                LyricController.setPaused(false)
                LyricController.updateLyricLine(true)
                LyricController.scheduleScroll()
            }

            2, 4, 7 -> {
                LyricController.cancelDelayed()
                LyricController.setPaused(false)
                LyricController.showMessage(LyricController.loadString(2131821169))
                LyricController.scheduleScroll()
            }

            else -> {
                // Id 8 (dismissTask) and any id outside 0 to 7 land here and run the same steps as
                // 2, 4 and 7.
                LyricController.cancelDelayed()
                LyricController.setPaused(false)
                LyricController.showMessage(LyricController.loadString(2131821169))
                LyricController.scheduleScroll()
            }
        }
    }

    /**
     * One shared instance per id from 0 to 8.
     */
    companion object {
        val idleTask: ActionTask = ActionTask(0)
        val idleTaskAlt: ActionTask = ActionTask(1)
        val resetTask: ActionTask = ActionTask(2)
        val resetTaskAlt: ActionTask = ActionTask(3)
        val hideTask: ActionTask = ActionTask(4)
        val hideTaskAlt: ActionTask = ActionTask(5)
        val restoreTask: ActionTask = ActionTask(6)
        val restoreTaskAlt: ActionTask = ActionTask(7)
        val dismissTask: ActionTask = ActionTask(8)
    }
}
