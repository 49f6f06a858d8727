/*
 * Adapter that receives the four device change callbacks and forwards each one, with its arguments
 * unchanged, to the matching SeatVentCoreNotifications push method using the broadcaster it was
 * built with. One instance can serve all four interfaces, but wirePush creates a separate one per
 * slot.
 */
package com.fenvevia.qiangu.launcher.setting;

public final class SeatVentNotificationListener implements BYDSettingDeviceManager.SeatVentListener,
        BYDSettingDeviceManager.SeatHeatListener,
        BYDSettingDeviceManager.EnergyFeedbackListener,
        BYDSettingDeviceManager.DrivingRecorderListener {

    /**
     * Fixed at construction, and every callback broadcasts through it.
     */
    public final SeatVentCoreNotifications.Broadcaster broadcaster;

    public SeatVentNotificationListener(SeatVentCoreNotifications.Broadcaster broadcaster) {
        this.broadcaster = broadcaster;
    }

    @Override
    public void onSeatVentChanged(int area, int level, boolean fromCallback) {
        SeatVentCoreNotifications.pushSeatVentChanged(broadcaster, area, level, fromCallback);
    }

    @Override
    public void onSeatHeatChanged(int area, int level, boolean fromCallback) {
        SeatVentCoreNotifications.pushSeatHeatChanged(broadcaster, area, level, fromCallback);
    }

    @Override
    public void onEnergyFeedbackChanged(int rawLevel, boolean fromCallback, boolean fromWriteIntent) {
        SeatVentCoreNotifications.pushEnergyFeedbackChanged(broadcaster, rawLevel, fromCallback, fromWriteIntent);
    }

    @Override
    public void onDrivingRecorderChanged(boolean on, boolean fromCallback) {
        SeatVentCoreNotifications.pushDrivingRecorderChanged(broadcaster, on, fromCallback);
    }
}
