package app.callback;

import core.AcIntReader;

/**
 * Adds no members beyond those inherited from AcIntReader.
 */
public interface EventHandler extends AcIntReader {
}
