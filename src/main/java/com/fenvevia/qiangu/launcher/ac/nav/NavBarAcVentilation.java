/*
 * Holds the ventilation off 0 / on 1 states, validates them and returns the opposite state as the
 * tap target; unlike defrost it has no area.
 */
package com.fenvevia.qiangu.launcher.ac.nav;

/**
 * 导航栏开关：空调通风。
 *
 * <p>state：0/1，与除霜一样只有简单开关。
 */
public final class NavBarAcVentilation {
    private NavBarAcVentilation() {}

    public static final NavBarAcVentilation INSTANCE = new NavBarAcVentilation();

    public static final int STATE_OFF = 0;
    public static final int STATE_ON = 1;

    public boolean isValidState(int state) {
        return state == STATE_OFF || state == STATE_ON;
    }

    public boolean isOn(int state) {
        return state == STATE_ON;
    }

    /** 点击取反：当前 on → off；当前 off → on。 */
    public int toggleTarget(int current) {
        // Any state other than 1, valid or not, toggles to on.
        return isOn(current) ? STATE_OFF : STATE_ON;
    }
}
