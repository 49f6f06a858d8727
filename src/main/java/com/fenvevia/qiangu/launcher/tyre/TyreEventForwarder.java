/*
 * Adapts both manager listener interfaces to one broadcaster, passing each change on unchanged as
 * area and value to the matching TyreCoreNotifications method.
 */
package com.fenvevia.qiangu.launcher.tyre;

/** 胎压/轮温变化转发为 IPC 推送事件。 */
public final class TyreEventForwarder
        implements BYDTyreDeviceManager.PressureChangeListener,
        BYDTyreWheelTempManager.TempChangeListener {

    /**
     * Set once in the constructor; the forwarder holds no other state.
     */
    public final TyreCoreNotifications.Broadcaster broadcaster;

    public TyreEventForwarder(TyreCoreNotifications.Broadcaster broadcaster) {
        this.broadcaster = broadcaster;
    }

    @Override
    public void onTyrePressureChanged(int area, int valueKpa) {
        TyreCoreNotifications.broadcastTyrePressure(broadcaster, area, valueKpa);
    }

    @Override
    public void onWheelTemperatureChanged(int area, int valueCelsius) {
        TyreCoreNotifications.broadcastWheelTemp(broadcaster, area, valueCelsius);
    }
}
