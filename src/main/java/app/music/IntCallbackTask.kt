package app.music

/**
 * Runnable that invokes a callback with an Int value; kind 1 passes the value minus one.
 */
class IntCallbackTask(
    private val callback: (Int) -> Unit,
    private val result: Int,
    private val kind: Int
) : Runnable {
    override fun run() {
        when (kind) {
            0 -> callback.invoke(result)
            // With Int.MIN_VALUE this wraps to Int.MAX_VALUE; every other kind passes result
            // unchanged.
            1 -> callback.invoke(result - 1)
            else -> callback.invoke(result)
        }
    }
}
