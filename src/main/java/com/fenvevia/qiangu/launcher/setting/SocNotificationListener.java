/*
 * Receives save-mode callbacks from the charging device manager and target callbacks from the
 * setting device manager. It forwards both to the SocCoreHandler it was built with, which then
 * runs its settings-changed runnable.
 */
package com.fenvevia.qiangu.launcher.setting;

import com.fenvevia.qiangu.launcher.charging.BYDChargingDeviceManager;

public final class SocNotificationListener implements BYDChargingDeviceManager.SocSaveModeListener,
        BYDSettingDeviceManager.SocTargetListener {

    public final SocCoreHandler handler;

    public SocNotificationListener(SocCoreHandler handler) {
        this.handler = handler;
    }

    @Override
    public void onSocSaveModeChanged(int mode, boolean fromCallback) {
        SocCoreHandler.notifySocSaveModeChanged(handler, mode, fromCallback);
    }

    @Override
    public void onSocTargetChanged(int target, boolean fromCallback) {
        SocCoreHandler.notifySocTargetChanged(handler, target, fromCallback);
    }
}
