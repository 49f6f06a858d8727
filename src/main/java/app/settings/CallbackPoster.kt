/*
 * On run, delivers success to onDone, or false when the captured generation no longer matches
 * BandLabelFunction.requestGeneration. Both mode branches behave identically.
 */
package app.settings

internal class CallbackPoster(
    private val generation: Int,
    private val onDone: (Boolean) -> Unit,
    private val success: Boolean,
    private val mode: Int
) : Runnable {
    override fun run() {
        when (mode) {
            0 -> if (generation != BandLabelFunction.requestGeneration.get()) {
                onDone(false)
            } else {
                onDone(success)
            }
            else -> if (generation != BandLabelFunction.requestGeneration.get()) {
                onDone(false)
            } else {
                onDone(success)
            }
        }
    }
}
