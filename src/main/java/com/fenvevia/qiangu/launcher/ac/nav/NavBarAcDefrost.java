/*
 * Holds the defrost areas front 1 and rear 2 and the states off 0 and on 1, with a separate
 * validity check for each. toggleTarget takes only a state, so the caller must track each area's
 * current state and pass it in.
 */
package com.fenvevia.qiangu.launcher.ac.nav;

/**
 * 导航栏开关：空调除霜。
 *
 * <p>area：1 front / 2 rear；state：0/1。点击每个 area 独立取反。
 */
public final class NavBarAcDefrost {
    private NavBarAcDefrost() {}

    public static final NavBarAcDefrost INSTANCE = new NavBarAcDefrost();

    public static final int AREA_FRONT = 1;
    public static final int AREA_REAR = 2;

    public static final int STATE_OFF = 0;
    public static final int STATE_ON = 1;

    public boolean isValidArea(int area) {
        return area == AREA_FRONT || area == AREA_REAR;
    }

    public boolean isValidState(int state) {
        return state == STATE_OFF || state == STATE_ON;
    }

    public boolean isOn(int state) {
        return state == STATE_ON;
    }

    /** 点击取反：当前 on → off；当前 off → on。 */
    public int toggleTarget(int current) {
        // Only 1 counts as on, so an invalid state such as 2 toggles to on.
        return isOn(current) ? STATE_OFF : STATE_ON;
    }
}
