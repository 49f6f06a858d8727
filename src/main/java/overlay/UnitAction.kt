/*
 * A no-op callback, passed where hide requires a completion action.
 */
package overlay

object UnitAction : () -> Unit {
    override fun invoke() {
    }
}
