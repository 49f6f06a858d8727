/*
 * Settles a drag once layout has run. The dropped view is pinned to the drop point, and each
 * displaced neighbour is moved back to its old screen position and then animated into its new
 * slot. $id picks which of two controllers is driving the drag. Each settle record holds a view
 * with the X and Y it had before the reorder. Nothing happens unless the controller is still
 * dragging this same view, so a settle queued for an earlier drag has no effect.
 */
package app.drag

import android.view.View
import kotlin.jvm.internal.Lambda
import app.pip.DragReorderController
import app.boot.GearboxStateStore

class SettleAnimation(
    private val owner: Any,
    private val `$dragView`: View,
    private val `$dropY`: Float,
    private val `$dropX`: Float,
    private val `$settleRecords`: ArrayList<Triple<View, Float, Float>>,
    private val `$id`: Int
) : Lambda<Unit>(0), () -> Unit {
    override fun invoke() {
        when (`$id`) {
            0 -> {
                val controller = owner as TopHubDragController
                if (controller.dragging && controller.dragView === `$dragView`) {
                    // A fixed item keeps its horizontal place and follows only the drop Y.
                    val fixed = TopHubDragController.isFixed(controller.dragItem)
                    if (fixed) {
                        `$dragView`.translationX = 0f
                        // Translation is the drop point minus the grab offset minus the
                        // untranslated position; e.g. dropY 500, offsetY 40 and untranslated Y 300
                        // give translationY 160.
                        `$dragView`.translationY = `$dropY` - controller.offsetY - TopHubDragController.getUntranslatedY(`$dragView`)
                    } else {
                        `$dragView`.translationX = `$dropX` - controller.offsetX - TopHubDragController.getUntranslatedX(`$dragView`)
                        `$dragView`.translationY = `$dropY` - controller.offsetY - TopHubDragController.getUntranslatedY(`$dragView`)
                    }

                    // Redrawing here makes the new translation visible on this frame.
                    GearboxStateStore.refreshView(`$dragView`)
                    // Move each displaced view back to its old spot, then animate it into its new place.
                    for (record in `$settleRecords`) {
                        val view = record.first
                        val oldX = record.second
                        val oldY = record.third
                        // The offset makes the view appear at its old spot despite its new layout;
                        // e.g. oldX 200 with an untranslated X of 320 gives -120, which then
                        // animates to 0 over 280 ms.
                        view.translationX = oldX - TopHubDragController.getUntranslatedX(view)
                        view.translationY = oldY - TopHubDragController.getUntranslatedY(view)
                        view.animate()
                            .translationX(0f)
                            .translationY(0f)
                            .setDuration(280)
                            .setInterpolator(controller.interpolator)
                            .setUpdateListener { GearboxStateStore.refreshView(view) }
                            .start()
                    }
                }
            }

            else -> {
                val controller = owner as DragReorderController
                if (controller.dragging && controller.dragView === `$dragView`) {
                    // placeView takes the drop Y before the drop X, the reverse of this class's
                    // field order.
                    controller.placeView(`$dragView`, `$dropY`, `$dropX`)
                    for (record in `$settleRecords`) {
                        val view = record.first
                        val oldX = record.second
                        val oldY = record.third
                        // The dragged view is skipped because placeView has already positioned it.
                        if (view !== `$dragView`) {
                            // This controller measures old and new positions as screen left and
                            // top.
                            view.translationX = oldX - DragReorderController.getScreenLeft(view)
                            view.translationY = oldY - DragReorderController.getScreenTop(view)
                            view.animate()
                                .translationX(0f)
                                .translationY(0f)
                                .setDuration(280)
                                .setInterpolator(controller.interpolator)
                                .setUpdateListener { GearboxStateStore.refreshView(view) }
                                .start()
                        }
                    }
                }
            }
        }
    }
}
