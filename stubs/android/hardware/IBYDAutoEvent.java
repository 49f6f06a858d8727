/*
 * Stand-in for the car's vendor framework API (a device), for running the project's code under
 * Robolectric. Only what the project uses; no real car is behind it.
 */
package android.hardware;

/**
 * An event that a car device delivers to {@code onDataChanged} listeners. The project only
 * passes it along, so the stand-in declares no members.
 */
public interface IBYDAutoEvent {
}
