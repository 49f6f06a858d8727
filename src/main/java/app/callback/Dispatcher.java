/*
 * Kotlin function type whose one method, dispatch, takes three objects and returns nothing.
 */
package app.callback;

import kotlin.Function;

public interface Dispatcher extends Function<Object> {
    void dispatch(Object first, Object second, Object third);
}
