package app.music

import app.result.ResultValues

// Reports a fixed outcome to the captured callback; [kind] selects which one.
class BindRetryRunnable(
    val callback: (Any?) -> Unit,
    val kind: Int,
) : Runnable {

    /**
     * Kind 0 reports null, kind 3 reports ResultValues.FALLBACK, and every other kind reports
     * false.
     */
    override fun run() {
        when (kind) {
            0 -> callback(null)
            1 -> callback(false)
            2 -> callback(false)
            3 -> callback(ResultValues.FALLBACK)
            4 -> callback(false)
            else -> callback(false)
        }
    }
}
