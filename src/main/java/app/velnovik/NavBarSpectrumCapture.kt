/*
 * Wraps an Android Visualizer on the global output mix (session 0) so spectrum data can be
 * captured, with a 2-second back-off after a failed attach. attach releases any previous
 * visualizer, then configures capture size and rate, then registers a SpectrumCaptureListener
 * bound to this object. release and resetState return everything to the detached state. Level
 * fields are shared with capture callbacks, so they are cleared under lock, and the analyzer is
 * cleared under its own monitor.
 */
package app.velnovik

import android.content.Context
import android.media.audiofx.Visualizer
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import app.callback.Dispatcher
import app.log.Logger
import app.log.LogHelper
import kotlin.math.pow

internal class NavBarSpectrumCapture(context: Context, listener: SpectrumCallback) {
    val listener: Dispatcher = listener
    var visualizer: Visualizer? = null
    /**
     * Int.MIN_VALUE means detached. attach sets it to 0 on success, and the controller's
     * startCapture re-attaches whenever it is not 0.
     */
    var captureSession = Int.MIN_VALUE
    val handler = Handler(Looper.getMainLooper())
    val analyzer = SpectrumAnalyzer()
    val lock = Any()
    val removeRunnable = SpectrumFrameTask(this)
    var lastLevelTime = 0L
    /**
     * Uptime before which a failed attach is not retried; 0 means no back-off is active.
     */
    var retryAfterMillis = 0L
    @Volatile var frameScheduled = false
    @Volatile var updateCount = 0
    @Volatile
    var sensitivity = 1f
    var peakLevel = 0f
    var smoothedLevel = 0f
    var forceUpdate = false
    var rawPeak = 0f

    fun attach() {
        val now               = SystemClock.uptimeMillis()
        val alreadyAttached = visualizer != null && captureSession != 0
        // Within the back-off window the attempt is skipped. For example, a failure at 10000
        // blocks calls until 12000.
        if (now < retryAfterMillis && !alreadyAttached) return
        release()
        var viz: Visualizer? = null
        try {

            val v      = Visualizer(0).also { viz = it }

            val range = Visualizer.getCaptureSizeRange()
            // Uses the larger bound of the range, so [128, 1024] gives 1024, even if the pair
            // comes back reversed.
            val size  = if (range[1] < range[0]) range[0] else range[1]
            v.captureSize = size

            // Clamped to 8000..16000, so a reported maximum of 20000 becomes 16000 and 5000
            // becomes 8000.
            val maxRate = Visualizer.getMaxCaptureRate().let {
                when {
                    it > 16000 -> 16000
                    it < 8000 -> 8000
                    else -> it
                }
            }

            if (attachCapture(v, SpectrumCaptureListener(this), maxRate)) {
                visualizer = v
                captureSession = 0
                retryAfterMillis = 0L
                attachFailed = false
                Log.i("NavBarSpectrumCap", "attached session=0")
                return
            }

            // Reached only when both listener setups failed. The visualizer is released here
            // before falling through to the back-off.
            try { v.enabled = false; v.release() } catch (_: Throwable) {}

        } catch (e: Throwable) {
            try { viz?.enabled = false; viz?.release() } catch (_: Throwable) {}
            LogHelper.logWithPrefix("attach session=0: ", e.message, "NavBarSpectrumCap")
        }

        retryAfterMillis = now + 2000L
        Log.w("NavBarSpectrumCap", "attach failed session=0")
        if (!attachFailed) {
            attachFailed = true
            // only touches Logger; nothing is recorded here
            Logger
        }
    }

    /**
     * resetState drops the pending frame task first, then the visualizer is disabled and released,
     * and only after that are the shared levels zeroed.
     */
    fun release() {
        resetState()
        try { visualizer?.enabled = false; visualizer?.release() } catch (_: Throwable) {}
        visualizer = null
        captureSession = Int.MIN_VALUE
        synchronized(lock) { lastLevelTime = 0L; rawPeak = 0f; peakLevel = 0f }
        synchronized(analyzer) { analyzer.reset() }
    }

    fun resetState() {
        handler.removeCallbacks(removeRunnable)
        synchronized(lock) { frameScheduled = false; updateCount = 0; peakLevel = 0f; smoothedLevel = 0f; forceUpdate = false }
    }

    /**
     * Copies the latest raw peak and analyzer level into the display fields. It returns true only
     * for the call that flips frameScheduled from false; later calls, until resetState clears the
     * flag, just bump updateCount. It returns false with no visualizer.
     */
    fun captureOrUpdate(force: Boolean): Boolean {
        if (visualizer == null) return false
        peakLevel = rawPeak; smoothedLevel = analyzer.level
        if (force) forceUpdate = true
        updateCount++
        if (!frameScheduled) { frameScheduled = true; return true }
        return false
    }

    fun setCaptureEnabled(enabled: Boolean) {
        val viz = visualizer ?: return
        try {
            // Disabling also runs resetState so no stale frame task stays pending; errors from the
            // visualizer are ignored.
            if (enabled) { if (!viz.enabled) viz.enabled = true }
            else if (viz.enabled) { viz.enabled = false; resetState() }
        } catch (_: Throwable) {}
    }

    companion object {
        @Volatile
        private var attachFailed = false

        // Exponential mapping from a bar index (0..24) to a bin index in 0..size.
        fun buildLevel(index: Int, size: Int): Int {
            // For size 512, index 12 gives 512^0.5 ≈ 22.6, truncated to 22. Index 1 gives about
            // 1.3, truncated to 1, so low bars map to few bins and high bars spread over many.
            if (index <= 0) return 0
            if (index >= 24) return size
            val ratio = index.toFloat() / 24
            return ((size / 1f).pow(ratio) * 1f).toInt().coerceIn(0, size)
        }

        /**
         * Tries FFT-only capture first. If that throws, it disables the visualizer and retries
         * with waveform plus FFT. It returns false only when the retry fails too.
         */
        private fun attachCapture(visualizer: Visualizer, listener: SpectrumCaptureListener, captureRate: Int): Boolean {
            return runCatching {
                visualizer.setDataCaptureListener(listener, captureRate, false, true)
                visualizer.enabled = true
            }.recoverCatching {
                runCatching { visualizer.enabled = false }
                visualizer.setDataCaptureListener(listener, captureRate, true, true)
                visualizer.enabled = true
                Log.i("NavBarSpectrumCap", "fft-only unsupported, wave+fft session=0")
            }.isSuccess
        }
    }
}
