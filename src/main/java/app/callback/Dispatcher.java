package app.callback;

import core.AcIntReader;

public interface Dispatcher extends AcIntReader {
    /**
     * Arguments are untyped; callers must agree on their order and types.
     */
    void dispatch(Object first, Object second, Object third);
}
