package app.launcher.task

/** Ends the built-in door-warning preview once its tones have played. */
class PreviewTimeoutTask(private val kind: Int) : Runnable {
    override fun run() {
        CyneTorSound.timeoutTask = null
        CyneTorSound.stopAll()
    }
}
