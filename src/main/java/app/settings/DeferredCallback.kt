/*
 * Performs the band-label work for one request: apply when mode is 0, restore otherwise. The
 * outcome is then posted as a CallbackPoster on BandLabelFunction.mainHandler, which checks the
 * generation again before calling onDone.
 */
package app.settings

import android.content.Context

internal class DeferredCallback(
    private val generation: Int,
    private val context: Context?,
    private val onDone: (Boolean) -> Unit,
    private val mode: Int
) : Runnable {
    override fun run() {
        when (mode) {
            0 -> {
                // A stale generation short-circuits before BandLabelActions is touched. Any
                // exception, including a null context, turns into false.
                val result = runCatching {
                    generation == BandLabelFunction.requestGeneration.get() && BandLabelActions.applyTo(context!!).isSuccess
                }.getOrDefault(false)
                BandLabelFunction.mainHandler.post(
                    CallbackPoster(generation, onDone, result, 0)
                )
            }
            else -> {
                val result = runCatching {
                    generation == BandLabelFunction.requestGeneration.get() && BandLabelActions.restore(context!!).isSuccess
                }.getOrDefault(false)
                BandLabelFunction.mainHandler.post(
                    CallbackPoster(generation, onDone, result, 1)
                )
            }
        }
    }
}
