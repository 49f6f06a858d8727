package app.apps

/**
 * payTypes is nullable and untyped, while defaultPayType always holds a value. [fetched] is false
 * when the server could not be reached, [valid] false when its answer did not parse; [expiries]
 * maps each package code to the epoch millis its offer ends.
 */
data class PayPackagesResult(
    val fetched: Boolean,
    val valid: Boolean,
    val packages: List<PayPackage>,
    val expiries: Map<String, Long>,
    val payTypes: List<*>?,
    val defaultPayType: Int,
    val monitorOnline: Boolean,
    val monitorConfigured: Boolean,
)
