/*
 * Holds one signal phase: its display text, flow direction (1 left, 2 right in the overlay),
 * display state and remaining seconds.
 */
package app.trafficlight

data class TrafficLightPhase(
    val displayText: String,
    val flowDir: Int,
    val displayState: Int,
    val remainSeconds: Long
) {
    /**
     * Hashes the same four fields as the generated version, in a different order, so equal phases
     * still hash equally.
     */
    override fun hashCode(): Int {
        var result = flowDir.hashCode()
        result = result * 31 + displayState.hashCode()
        result = result * 31 + remainSeconds.hashCode()
        return result * 31 + displayText.hashCode()
    }

    override fun toString(): String =
        "TrafficLightPhase(flowDir=$flowDir, displayState=$displayState, remainSeconds=$remainSeconds, displayText=$displayText)"
}
