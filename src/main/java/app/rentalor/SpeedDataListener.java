/*
 * Writes pedal depths and vehicle speed from the speed device into an EngineDeviceManager,
 * re-reads engine speeds, then asks for the debounced refresh.
 */
package app.rentalor;

import android.hardware.bydauto.speed.AbsBYDAutoSpeedListener;

public final class SpeedDataListener extends AbsBYDAutoSpeedListener {

    public final EngineDeviceManager manager;

    public SpeedDataListener(EngineDeviceManager manager) {
        this.manager = manager;
    }

    public final void onAccelerateDeepnessChanged(int accel) {
        // Depths outside 0 to 100 are stored as -1, so 150 becomes -1.
        if (accel < 0 || accel > 100) {
            accel = -1;
        }
        this.manager.accel = accel;
        this.manager.rpm = this.manager.readRpm();
        this.manager.motorRpm = this.manager.readMotorRpm();
        EngineDeviceManager.scheduleRefresh(this.manager);
    }

    public final void onBrakeDeepnessChanged(int brake) {
        if (brake < 0 || brake > 100) {
            brake = -1;
        }
        this.manager.brake = brake;
        // A brake change re-reads only motorRpm, not rpm.
        this.manager.motorRpm = this.manager.readMotorRpm();
        EngineDeviceManager.scheduleRefresh(this.manager);
    }

    public final void onSpeedChanged(double speed) {
        int kmh;
        // NaN, infinite and negative speeds store -1; 12.5 rounds to 13; a huge value such as 1e19
        // rounds to Long.MAX_VALUE, whose int cast is -1, so it is clamped to 0.
        if (!Double.isNaN(speed) && !Double.isInfinite(speed) && !(speed < 0.0d)) {
            kmh = (int)Math.round(speed);
            if (kmh < 0) {
                kmh = 0;
            }
        } else {
            kmh = -1;
        }
        this.manager.speedKmh = kmh;
        this.manager.motorRpm = this.manager.readMotorRpm();
        this.manager.rpm = this.manager.readRpm();
        EngineDeviceManager.scheduleRefresh(this.manager);
    }
}
