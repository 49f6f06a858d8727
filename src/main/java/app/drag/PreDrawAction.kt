/*
 * A one-shot pre-draw hook that either cancels a TopHubDragController's pending layout ($id 0) or
 * removes a DragReorderController's pre-draw listener (any other $id), then runs the stored
 * callback.
 */
package app.drag

import android.view.ViewTreeObserver
import kotlin.jvm.internal.Lambda
import app.pip.DragReorderController

class PreDrawAction(
    private val owner: Any,
    callback: Lambda<*>,
    private val `$id`: Int
) : Any(), ViewTreeObserver.OnPreDrawListener {
    /**
     * The callback is cast once when the object is built and is always invoked with no arguments.
     */
    @Suppress("UNCHECKED_CAST")
    private val `$callback`: () -> Any? = callback as () -> Any?

    override fun onPreDraw(): Boolean = when (`$id`) {
        0 -> {
            val controller = owner as TopHubDragController
            controller.cancelPendingLayout()
            `$callback`.invoke()
            true
        }

        else -> {
            val controller = owner as DragReorderController
            controller.removePreDrawListener()
            `$callback`.invoke()
            true
        }
    }
}
