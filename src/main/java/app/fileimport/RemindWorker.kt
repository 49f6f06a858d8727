package app.fileimport

import app.launcher.ui.TyrePressureDisplay
import app.launcher.ui.TyrePressureUpdate
import com.fenvevia.qiangu.launcher.tyre.TyrePressureSnapshot
import kotlin.jvm.internal.Lambda

/**
 * One-argument UI callbacks; [kind] selects the job. 14: a new tyre snapshot for the shown tyre
 * display, from the car's thread: it is applied on the main thread.
 */
class RemindWorker(
    val kind: Int,
    val owner: Any?,
) : Lambda<Unit>(1), (Any?) -> Unit {

    override fun invoke(p1: Any?) {
        when (kind) {
            14 -> {
                val display = owner as TyrePressureDisplay
                // Snapshots that arrive while the display is stopped are dropped.
                if (display.active) display.host.mainHandler.post(Runnable(TyrePressureUpdate(display, p1 as TyrePressureSnapshot, 0)))
            }
            else -> throw IllegalStateException("RemindWorker kind $kind")
        }
    }
}
