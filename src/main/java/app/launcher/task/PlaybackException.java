/*
 * Unchecked exception with just a no-argument constructor, carrying no message.
 */
package app.launcher.task;

public final class PlaybackException extends RuntimeException {
}
