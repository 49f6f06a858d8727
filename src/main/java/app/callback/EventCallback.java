package app.callback;

import core.AcIntReader;

/**
 * Adds no members; only gives AcIntReader a distinct type name.
 */
public interface EventCallback extends AcIntReader {
}
