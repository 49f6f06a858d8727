/*
 * Snapshot that DotsView draws: whether dots show, one CharStyle per dot, and a breath factor used
 * as a uniform scale.
 */
package app.lyrics

data class DotsState(
    val visible: Boolean,
    val dots: List<CharStyle>,
    val breath: Float,
) {
    override fun toString(): String = "State(visible=$visible, dots=$dots, breath=$breath)"
}
