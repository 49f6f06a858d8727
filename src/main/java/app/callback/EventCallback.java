/*
 * Kotlin function marker type that declares no methods of its own.
 */
package app.callback;

import kotlin.Function;

public interface EventCallback extends Function<Object> {
}
