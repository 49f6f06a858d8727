package app.music

import app.fileimport.JourneyUiCallback
import java.util.function.Predicate

/** Adapts a [JourneyUiCallback] returning a Boolean to a [Predicate]. */
class FunctionPredicate(private val function: JourneyUiCallback) : Predicate<Any?> {
    override fun test(t: Any?): Boolean {
        // A null or non-Boolean result throws rather than counting as false.
        return function(t) as Boolean
    }
}
