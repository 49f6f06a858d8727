package app.settings

import android.os.Handler
import android.os.Looper
import java.util.concurrent.atomic.AtomicInteger

/**
 * Shared state of the settings backup requests: each backup or restore takes a new generation, so
 * a result that arrives after a newer request is reported as failed.
 */
internal object BandLabelFunction {
    val requestGeneration = AtomicInteger()

    /** Backup results are delivered on the main thread through this handler. */
    val mainHandler = Handler(Looper.getMainLooper())
}
