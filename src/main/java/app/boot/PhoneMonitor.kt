package app.boot

import android.content.Context

/**
 * Keeps derived contexts on the reference density captured at start ([initScreenDensity]): a
 * configuration context that came back with other display metrics is set back to it, so sizes do
 * not jump between the desktop and its localized or oriented copies.
 */
object PhoneMonitor {
    fun healDensity(context: Context) {
        context.initScreenDensity()
        val density = referenceDensity
        val dpi = referenceDpi
        if (density <= 0f || dpi <= 0) return
        val metrics = context.resources.displayMetrics
        if (metrics.density == density && metrics.densityDpi == dpi) return
        metrics.density = density
        metrics.densityDpi = dpi
        @Suppress("DEPRECATION")
        metrics.scaledDensity = density * context.resources.configuration.fontScale
    }
}
