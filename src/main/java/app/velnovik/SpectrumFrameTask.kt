package app.velnovik

/** Main-thread frame: hands the latest peak and level of a capture to its listener. */
internal class SpectrumFrameTask(private val capture: NavBarSpectrumCapture) : Runnable {
    override fun run() {
        val peak: Float
        val level: Float
        val force: Boolean
        synchronized(capture.lock) {
            capture.frameScheduled = false
            capture.updateCount = 0
            peak = capture.peakLevel
            level = capture.smoothedLevel
            force = capture.forceUpdate
            capture.forceUpdate = false
        }
        if (capture.visualizer == null) return
        capture.listener.dispatch(peak, level, force)
    }
}
