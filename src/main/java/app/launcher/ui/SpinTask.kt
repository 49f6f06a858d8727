package app.launcher.ui

/**
 * The music card's posted steps. Kind 0 turns the cover one frame on; kind 1 shows the hub's
 * current track again (after the source changed) and spins the cover while it plays.
 */
class SpinTask(private val controller: MusicCoverController, private val kind: Int) : Runnable {
    override fun run() {
        when (kind) {
            0 -> controller.rotateStep()
            else -> {
                controller.applyCurrentTrack()
                controller.setSpinning(controller.currentTrack?.playing == true)
            }
        }
    }
}
