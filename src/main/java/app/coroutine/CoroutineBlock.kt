/*
 * Runs a two-parameter block as a resumable state machine. The first resume starts the block with
 * the receiver and this continuation, and label records how far it has got.
 */
package app.coroutine

import coroutines.ContinuationBase
import kotlin.coroutines.Continuation
import util.throwOnFailure

internal class CoroutineBlock(
    completion: Continuation<Any?>,
    private val block: Function2<*, *, *>,
    private val receiver: Any?
) : ContinuationBase(completion as Continuation<Any?>?) {
    private var label = 0
    @Suppress("UNCHECKED_CAST")
    override fun invokeSuspend(result: Any?): Any? {
        return when (label) {
            0 -> {
                label = 1
                result.throwOnFailure()
                (block as Function2<Any?, Any?, Any?>).invoke(receiver, this)
            }
            // This branch runs when the block resumes after suspending. The value passes through
            // throwOnFailure and is then returned unchanged; any later resume reaches the error
            // branch.
            1 -> {
                label = 2
                result.throwOnFailure()
                result
            }
            else -> error("This coroutine had already completed")
        }
    }
}
