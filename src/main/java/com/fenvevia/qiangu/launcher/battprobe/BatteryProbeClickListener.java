/*
 * Routes a button click to one of two static handlers in BatteryProbeSettingsUi, chosen by the
 * mode fixed at construction. The stored view and activity are passed through along with the
 * clicked view.
 */
package com.fenvevia.qiangu.launcher.battprobe;

import android.app.Activity;
import android.view.View;

/** {@link BatteryProbeSettingsUi} 按钮点击分发。 */
public final class BatteryProbeClickListener implements View.OnClickListener {

    public final int mode;
    public final View view;
    public final Activity activity;

    public BatteryProbeClickListener(int mode, View view, Activity activity) {
        this.mode = mode;
        this.view = view;
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // Mode 0 selects the refresh handler; every other value, negatives included, falls through
        // to the bind-refresh handler.
        switch (mode) {
            case 0:
                BatteryProbeSettingsUi.onRefreshClicked(view, activity, v);
                break;
            default:
                BatteryProbeSettingsUi.onBindRefreshClicked(view, activity, v);
                break;
        }
    }
}
