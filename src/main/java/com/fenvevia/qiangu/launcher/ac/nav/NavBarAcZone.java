/*
 * Holds the unified 0 / dual 1 temperature-zone values, validates them and returns the opposite
 * value as the tap target without keeping any state.
 */
package com.fenvevia.qiangu.launcher.ac.nav;

/**
 * 导航栏图标：空调温区（主驾/副驾联动 ↔ 主副分开）。
 *
 * <p>只有两个离散值且每次点击都是简单取反，无需额外状态。
 */
public final class NavBarAcZone {
    private NavBarAcZone() {}

    public static final NavBarAcZone INSTANCE = new NavBarAcZone();

    public static final int MODE_UNIFIED = 0;
    public static final int MODE_DUAL = 1;

    public boolean isValid(int zone) {
        return zone == MODE_UNIFIED || zone == MODE_DUAL;
    }

    public boolean isDual(int zone) {
        return zone == MODE_DUAL;
    }

    /** 点击取反：当前主副分开 → 切到主副联动；当前主副联动 → 切到主副分开。 */
    public int toggleTarget(int current) {
        // Only 1 counts as dual, so an invalid value such as 3 toggles to dual.
        return isDual(current) ? MODE_UNIFIED : MODE_DUAL;
    }
}
