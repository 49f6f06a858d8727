/*
 * Wraps NavBarController.reset() as a no-argument function value, and all three shared instances
 * perform the same reset whatever their kind.
 */
package app.pip

import kotlin.jvm.internal.Lambda

/**
 * The arity goes to the Lambda base, and the companion instances pass zero.
 */
class ResetHandlerAction(arity: Int, @JvmField val kind: Int) : Lambda<Unit>(arity), () -> Unit {

    override fun invoke() {
        when (kind) {
            0 -> NavBarController.reset()
            1 -> NavBarController.reset()
            else -> NavBarController.reset()
        }
    }

    companion object {
        @JvmField
        val RESET_PRIMARY = ResetHandlerAction(0, 0)

        @JvmField
        val RESET_SECONDARY = ResetHandlerAction(0, 1)

        @JvmField
        val RESET_TERTIARY = ResetHandlerAction(0, 2)
    }
}
