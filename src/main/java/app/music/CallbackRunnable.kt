package app.music

/**
 * Hands a finished background job's outcome to [callback] on the thread that runs it; [kind] 2:
 * the job could not even be submitted, so the callback hears a failure.
 */
class CallbackRunnable(private val callback: (Boolean) -> Unit, private val kind: Int) : Runnable {
    override fun run() {
        when (kind) {
            2 -> callback(false)
            else -> callback(true)
        }
    }
}
