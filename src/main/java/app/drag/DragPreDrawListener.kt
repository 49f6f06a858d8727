/*
 * Runs one swap animation on the next pre-draw pass, after cancelling the controller's pending
 * layout, but only if the controller is still dragging the same view.
 */
package app.drag

import android.view.View
import android.view.ViewTreeObserver

internal class DragPreDrawListener(
    private val controller: TopHubDragController,
    private val `$dragView`: View,
    private val `$neighbor`: View,
    private val `$oldX`: Float,
    private val `$oldY`: Float,
    private val `$fromX`: Float,
    private val `$fromY`: Float
) : Any(), ViewTreeObserver.OnPreDrawListener {
    override fun onPreDraw(): Boolean {
        controller.cancelPendingLayout()
        if (controller.dragging && controller.dragView === `$dragView`) {
            controller.animateSwap(
                `$dragView`,
                `$neighbor`,
                `$oldX`,
                `$oldY`,
                `$fromX`,
                `$fromY`
            )
        }

        // Returning true lets the current frame draw as usual.
        return true
    }
}
