/*
 * Empty interface that only inherits the Kotlin function marker type.
 */
package app.callback;

import kotlin.Function;

public interface EventHandler extends Function<Object> {
}
