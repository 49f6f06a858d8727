/*
 * Holds the external 0 / internal 1 air-cycle values for area 1, validates them, and gives the
 * opposite value as the tap target; nothing is stored between calls.
 */
package com.fenvevia.qiangu.launcher.ac.nav;

/**
 * 导航栏图标：空调风循环。
 *
 * <p>只有两个离散值且每次点击都是简单取反：外循环 ↔ 内循环。
 */
public final class NavBarAcCycle {
    private NavBarAcCycle() {}

    public static final NavBarAcCycle INSTANCE = new NavBarAcCycle();

    /** area：恒为 1。 */
    public static final int AREA = 1;

    public static final int MODE_EXTERNAL = 0;
    public static final int MODE_INTERNAL = 1;

    public boolean isValid(int cycle) {
        return cycle == MODE_EXTERNAL || cycle == MODE_INTERNAL;
    }

    public boolean isInternal(int cycle) {
        return cycle == MODE_INTERNAL;
    }

    /** 点击取反：当前内循环 → 切到外循环；当前外循环 → 切到内循环。 */
    public int toggleTarget(int current) {
        // Only 1 counts as internal, so an invalid current value such as 7 toggles to internal.
        return isInternal(current) ? MODE_EXTERNAL : MODE_INTERNAL;
    }
}
