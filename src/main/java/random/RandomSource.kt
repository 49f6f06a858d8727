/*
 * Supplies a `Random` by casting whatever `randomHolder` currently holds.
 */
package random

import java.util.Random

class RandomSource : RandomProvider() {
    @JvmField
    val randomHolder = ThreadLocalHolder()

    override fun getRandom(): Random = randomHolder.get() as Random
}
