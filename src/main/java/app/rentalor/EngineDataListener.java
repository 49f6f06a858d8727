/*
 * Feeds engine device callbacks into an EngineDeviceManager: it re-reads engine and motor speed
 * into the cached fields, then asks for the debounced refresh.
 */
package app.rentalor;

import android.hardware.IBYDAutoEvent;
import android.hardware.bydauto.engine.AbsBYDAutoEngineListener;

public final class EngineDataListener extends AbsBYDAutoEngineListener {

    public final EngineDeviceManager manager;

    public EngineDataListener(EngineDeviceManager manager) {
        this.manager = manager;
    }

    public final void onDataChanged(IBYDAutoEvent event) {
        // Without a device the cached values are left alone, but a refresh is still scheduled.
        if (this.manager.engineDevice != null) {
            this.manager.rpm = this.manager.readRpm();
            this.manager.motorRpm = this.manager.readMotorRpm();
        }
        EngineDeviceManager.scheduleRefresh(this.manager);
    }

    public final void onEngineSpeedChanged(int speed) {
        this.manager.rpm = this.manager.readRpm();
        this.manager.motorRpm = this.manager.readMotorRpm();
        EngineDeviceManager.scheduleRefresh(this.manager);
    }
}
