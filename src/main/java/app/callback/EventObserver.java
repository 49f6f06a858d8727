package app.callback;

import core.AcIntReader;

/**
 * Empty subtype of AcIntReader; declares nothing of its own.
 */
public interface EventObserver extends AcIntReader {
}
