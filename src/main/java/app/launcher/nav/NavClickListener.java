/*
 * Routes a navigation-bar click to one of several actions chosen by the integer code fixed at
 * construction. The actions include opening the voice popup, collapsing or maximising the
 * instrument cast view, triggering the voice service, and stepping rear temperature or fan speed
 * through the steering-wheel AC panel.
 */
package app.launcher.nav;

import android.view.View;

import app.launcher.ServiceController;
import app.steeringwheel.SwcAction;
import app.steeringwheel.SwcVoiceAcPanel;
import com.fenvevia.qiangu.launcher.instrumentnav.InstrumentCastCenterHost;

/**
 * 导航栏按钮点击监听器
 * * 统一处理各功能按钮的点击逻辑，通过 action 参数区分不同类型的点击事件
 */
public final class NavClickListener implements View.OnClickListener {
    // 功能动作常量
    public static final int ACTION_POPUP_VOICE = 0x00;
    public static final int ACTION_HIDE_EQUAL_HEIGHT = 0x01;
    public static final int ACTION_COLLAPSE_DASHBOARD = 0x02;
    public static final int ACTION_FULLSCREEN_DASHBOARD = 0x03;
    public static final int ACTION_VOICE_TRIGGER = 0x04;
    public static final int ACTION_REAR_TEMP_UP = 0x05;
    public static final int ACTION_REAR_TEMP_DOWN = 0x06;
    public static final int ACTION_REAR_WIND_UP = 0x07;
    public static final int ACTION_REAR_WIND_DOWN = 0x08;

    /**
     * Chosen once per listener; onClick switches on it for every click.
     */
    public final int action;

    public NavClickListener(int action) {
        this.action = action;
    }

    @Override
    public final void onClick(View v) {
        switch (action) {
            case ACTION_POPUP_VOICE:
                NavigationHelper.setPopupVisible(true);
                break;

            case ACTION_HIDE_EQUAL_HEIGHT:
                // Deliberately does nothing on click.
                break;

            case ACTION_COLLAPSE_DASHBOARD:
                InstrumentCastCenterHost.onCollapseClick(v);
                break;

            case ACTION_FULLSCREEN_DASHBOARD:
                InstrumentCastCenterHost.onFullscreenClick(v);
                break;

            case ACTION_VOICE_TRIGGER:
                ServiceController.trigger(true);
                break;

            // Case order does not matter here; each case ends in break, so only the matching
            // branch runs.
            case ACTION_REAR_TEMP_DOWN:
                SwcVoiceAcPanel.adjustSafely(SwcAction.rearTempDown);
                break;

            case ACTION_REAR_TEMP_UP:
                SwcVoiceAcPanel.adjustSafely(SwcAction.rearTempUp);
                break;

            case ACTION_REAR_WIND_UP:
                SwcVoiceAcPanel.adjustSafely(SwcAction.rearWindUp);
                break;

            case ACTION_REAR_WIND_DOWN:
            // Any code outside 0x00–0x08 also lands here, so it lowers rear fan speed.
            default:
                SwcVoiceAcPanel.adjustSafely(SwcAction.rearWindDown);
                break;
        }
    }

    private void handleClick(View v) {
    }
}
