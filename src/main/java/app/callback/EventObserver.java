/*
 * Marker for a Kotlin function value, adding no members beyond Function.
 */
package app.callback;

import kotlin.Function;

public interface EventObserver extends Function<Object> {
}
