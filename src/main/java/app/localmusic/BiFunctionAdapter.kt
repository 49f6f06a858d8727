/*
 * Exposes a two-argument Kotlin function as a java.util.function.BiFunction, choosing the argument
 * and result casts by kind. A key, value or result of the wrong type throws ClassCastException.
 */
package app.localmusic

import app.solvivia.RuleTrigger
import java.util.function.BiFunction

/**
 * kind 0 requires a ClearMatchingResult. Other kinds cast the result to RuleTrigger?.
 */
class BiFunctionAdapter(function: Function2<*, *, *>, private val kind: Int) : BiFunction<Any?, Any?, Any?> {
    /**
     * This unchecked cast verifies nothing here, so a type mismatch only surfaces inside apply.
     */
    @Suppress("UNCHECKED_CAST")
    private val function = function as (Any?, Any?) -> Any?

    override fun apply(key: Any?, value: Any?): Any? = when (kind) {
        0 -> (function as ClearMatchingResult).invoke(key as String, value as CacheEntry?)
        else -> function.invoke(key, value) as RuleTrigger?
    }
}
