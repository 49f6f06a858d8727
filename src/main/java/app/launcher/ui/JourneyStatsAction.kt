package app.launcher.ui

import com.fenvevia.qiangu.launcher.journey.JourneyStatsSnapshot

class JourneyStatsAction(
    val owner: JourneyCardController,
    val snapshot: JourneyStatsSnapshot,
    val mode: Int,
) : () -> Unit {

    /**
     * Applies the snapshot to the card while it is active; mode 1 also requires wantedSent.
     */
    override fun invoke() {
        // Every mode other than 0 also needs wantedSent. A snapshot that fails the checks is
        // dropped, not queued.
        when (mode) {
            0 -> {
                if (owner.active) {
                    owner.applySnapshot(snapshot)
                }
            }
            else -> {
                if (owner.wantedSent && owner.active) {
                    owner.applySnapshot(snapshot)
                }
            }
        }
    }
}
