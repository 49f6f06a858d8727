/*
 * Answers a position check against LocalMusicActivity, chosen by mode. Modes 1 and 2 test whether
 * position is the adapter's playing index, using -1 when there is no adapter. Mode 0 tests whether
 * it is the selected position, and answers false while busy. Any other mode clears slideInProgress
 * for the active position and returns Unit.
 */
package app.localmusic

import com.fenvevia.qiangu.launcher.localmusic.LocalMusicActivity

class LocalMusicCheckTask(
    private val position: Int,
    private val mode: Int,
    private val activity: LocalMusicActivity,
) : () -> Any {
    constructor(position: Int, activity: LocalMusicActivity) : this(position, 0, activity)

    override fun invoke(): Any {
        if (mode == 1 || mode == 2) {
            val currentIndex = activity.trackAdapter?.currentPlayingIndex() ?: -1
            return position == currentIndex
        }
        if (mode != 0) {
            if (position == activity.activePosition) {
                activity.slideInProgress = false
            }
            return Unit
        }
        return if (!activity.busy) position == activity.selectedPosition else false
    }
}
