/*
 * Clamps the overlay to the screen for kinds 0 to 2; any other kind reapplies its current scale.
 */
package app.trafficlight

class ActionTask(
    val target: TrafficLightOverlay,
    val kind: Int,
) : Runnable {
    override fun run() {
        when (kind) {
            0, 1, 2 -> target.clampToScreen()
            else -> target.scaleWindow(target.scale)
        }
    }
}
