package com.fenvevia.qiangu.launcher.rentadex;

/**
 * 车身门/后备厢 —— 合法码值表。
 * <p>
 * 门：0=关，1=开。
 * 后备厢：0=关，1=开；2 也视为开。
 */
public final class RentaDexValues {

    private RentaDexValues() {
    }

    /** 左前门 area。 */
    public static final int AREA_LEFT_FRONT = 1;
    /** 副驾 area。 */
    public static final int AREA_RIGHT_FRONT = 2;
    /** 左后 area。 */
    public static final int AREA_LEFT_REAR = 3;
    /** 右后 area。 */
    public static final int AREA_RIGHT_REAR = 4;
    /** 后备厢 area。 */
    public static final int AREA_TRUNK = 6;

    /** 已关（0）。 */
    public static boolean isClosed(int raw) {
        return raw == 0;
    }

    /** 已开（1）。 */
    public static boolean isOpen(int raw) {
        return raw == 1;
    }

    /** 后备厢开启（1 或 2）。 */
    public static boolean isTrunkOpen(int raw) {
        // Trunk value 2 counts as open here, but isOpen alone returns false for it, so trunk code
        // should use this check.
        return isOpen(raw) || raw == 2;
    }

    /** 后备厢合法码值：0 / 1 / 2。 */
    public static boolean isKnownTrunkState(int raw) {
        // Any value other than 0, 1 or 2 is unknown and counts as neither closed nor open.
        return isClosed(raw) || isOpen(raw) || raw == 2;
    }
}
