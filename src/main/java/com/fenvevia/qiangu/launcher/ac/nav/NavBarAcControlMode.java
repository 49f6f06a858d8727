/*
 * Holds the auto 0 / manual 1 control-mode values, validates them, and computes the mode a tap
 * should switch to from the current one.
 */
package com.fenvevia.qiangu.launcher.ac.nav;

/**
 * 导航栏图标：空调控制模式。
 *
 * <p>只有两个离散值：自动 / 手动。
 */
public final class NavBarAcControlMode {
    private NavBarAcControlMode() {}

    public static final NavBarAcControlMode INSTANCE = new NavBarAcControlMode();

    public static final int MODE_AUTO = 0;
    public static final int MODE_MANUAL = 1;

    public boolean isValid(int mode) {
        return mode == MODE_AUTO || mode == MODE_MANUAL;
    }

    public boolean isAuto(int mode) {
        return mode == MODE_AUTO;
    }

    /** 点击事件方向：当前自动 → 切到手动；否则 → 切到自动。直接基于当前值翻转。 */
    public int toggleTarget(int current) {
        // Only 0 counts as auto, so any other input, even an invalid 5, yields auto.
        return isAuto(current) ? MODE_MANUAL : MODE_AUTO;
    }
}
