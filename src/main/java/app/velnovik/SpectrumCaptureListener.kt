package app.velnovik

import android.media.audiofx.Visualizer
import android.os.SystemClock

/** Visualizer callback of one capture: analyses FFT frames and asks for a draw on the main thread. */
internal class SpectrumCaptureListener(private val capture: NavBarSpectrumCapture) : Visualizer.OnDataCaptureListener {

    override fun onWaveFormDataCapture(visualizer: Visualizer?, waveform: ByteArray?, samplingRate: Int) {
    }

    override fun onFftDataCapture(visualizer: Visualizer?, fft: ByteArray?, samplingRate: Int) {
        if (fft == null || capture.visualizer !== visualizer) return
        val peak: Float
        synchronized(capture.analyzer) {
            capture.analyzer.analyze(fft, capture.sensitivity)
            peak = capture.analyzer.peak
        }
        val schedule = synchronized(capture.lock) {
            capture.rawPeak = peak
            capture.lastLevelTime = SystemClock.uptimeMillis()
            capture.captureOrUpdate(false)
        }
        if (schedule) capture.handler.post(capture.removeRunnable)
    }
}
