/*
 * Receives six engine values in one call; vehicle speed is not among them.
 */
package app.rentalor;

public interface SnapshotCallback {
    void onValuesChanged(int rpm, int motorRpm, int accel, int brake, boolean motorReadFail, boolean engineReadFail);
}
