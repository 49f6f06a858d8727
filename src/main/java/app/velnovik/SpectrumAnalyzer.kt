package app.velnovik

import kotlin.math.sqrt

/**
 * Turns one Visualizer FFT frame into a level 0..1: the magnitudes are summed in 24 bands whose
 * edges grow exponentially (see NavBarSpectrumCapture.buildLevel), the band mean is scaled by the
 * sensitivity, and the result is smoothed (fast attack, slower release). Callers hold the
 * analyzer's monitor.
 */
internal class SpectrumAnalyzer {
    /** Smoothed level of the latest frame. */
    var level = 0f
        private set

    /** Loudest band of the latest frame, scaled like [level]. */
    var peak = 0f
        private set

    fun analyze(fft: ByteArray, sensitivity: Float): Float {
        val bins = fft.size / 2
        if (bins < 2) return level
        var sum = 0f
        var loudest = 0f
        var bands = 0
        for (band in 0 until 24) {
            val from = maxOf(1, NavBarSpectrumCapture.buildLevel(band, bins - 1))
            val to = maxOf(from + 1, NavBarSpectrumCapture.buildLevel(band + 1, bins - 1))
            var bandSum = 0f
            var count = 0
            for (k in from until minOf(to, bins)) {
                val re = fft[2 * k].toFloat()
                val im = fft[2 * k + 1].toFloat()
                bandSum += sqrt(re * re + im * im) / 128f
                count++
            }
            if (count == 0) continue
            val value = bandSum / count
            sum += value
            if (value > loudest) loudest = value
            bands++
        }
        if (bands == 0) return level
        val target = (sum / bands * sensitivity * 4f).coerceIn(0f, 1f)
        peak = (loudest * sensitivity * 2f).coerceIn(0f, 1f)
        level = if (target > level) level * 0.3f + target * 0.7f else level * 0.75f + target * 0.25f
        return level
    }

    fun reset() {
        level = 0f
        peak = 0f
    }
}
