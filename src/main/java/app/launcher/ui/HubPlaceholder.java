/*
 * Declares an empty final class with no fields or methods.
 */
package app.launcher.ui;

public final class HubPlaceholder {
}
