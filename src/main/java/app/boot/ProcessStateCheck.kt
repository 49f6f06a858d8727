/*
 * Returns a service callback result chosen by kind. Each result is tied to a generation read from
 * ServiceBinder or ServiceMonitor, so a callback whose generation no longer matches has no effect.
 */
package app.boot

import android.content.Context
import app.log.DebugLog

/** ProcessStateCheck — service state callbacks, selected by [kind] and bound to a [generation]. */
class ProcessStateCheck(
    val generation: Int,
    val context: Context,
    val kind: Int,
) : () -> Any {
    /**
     * This constructor always builds kind 2, the readiness check, and takes its arguments in
     * context-first order.
     */
    constructor(context: Context, generation: Int) : this(generation, context, 2)
    override fun invoke(): Any {
        val context = context
        val generation = generation
        // Kinds 0 and 1 return Unit. The else branch returns a Boolean that is true only when the
        // monitor is ready and the generation is still current.
        return when (kind) {
            0 -> {
                // The binder connects only while this generation is current and not cancelled. If
                // the service is unavailable, pending is cleared instead.
                if (generation == ServiceBinder.generation.get() && !ServiceBinder.cancelled.get()) {
                    if (!ServiceBinder.isAvailable(context)) {
                        ServiceBinder.pending.set(false)
                        DebugLog
                    } else {
                        ServiceBinder.connect(context, false)
                    }
                }
                Unit
            }
            1 -> {
                if (generation == ServiceMonitor.generation.get()) ServiceMonitor.refresh(context)
                Unit
            }
            else -> ServiceMonitor.isReady(context) && generation == ServiceMonitor.generation.get()
        }
    }
}
