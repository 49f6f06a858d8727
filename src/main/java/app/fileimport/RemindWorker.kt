package app.fileimport

import app.launcher.ui.TyrePressureDisplay
import com.fenvevia.qiangu.launcher.tyre.TyrePressureSnapshot
import kotlin.jvm.internal.Lambda

/** One-argument UI callbacks; [kind] selects the job. 14: a new tyre snapshot for the shown tyre display. */
class RemindWorker(
    val kind: Int,
    val owner: Any?,
) : Lambda<Unit>(1), (Any?) -> Unit {

    override fun invoke(p1: Any?) {
        when (kind) {
            14 -> {
                val display = owner as TyrePressureDisplay
                // Snapshots that arrive while the display is stopped are dropped.
                if (display.active) TyrePressureDisplay.applySnapshot(display, p1 as TyrePressureSnapshot)
            }
            else -> throw IllegalStateException("RemindWorker kind $kind")
        }
    }
}
