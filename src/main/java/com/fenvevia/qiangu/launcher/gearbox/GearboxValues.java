/*
 * Integer codes for gear, park brake and EPB state, with small predicates over them. Callers use
 * -1 for an unknown or unreadable value.
 */
package com.fenvevia.qiangu.launcher.gearbox;

/**
 * 档位与驻车制动取值（BYD SDK / EPB）。
 */
public final class GearboxValues {

    private GearboxValues() {
    }

    public static final int GEAR_P = 1;
    public static final int GEAR_R = 2; // R 倒挡
    public static final int GEAR_N = 3; // N 空档
    public static final int GEAR_D = 4; // D 前进档
    public static final int GEAR_M = 5;
    public static final int GEAR_S = 6;

    public static final int PARK_BRAKE_OFF = 0;
    public static final int PARK_BRAKE_ON = 1;

    // EPB 电子手刹状态
    public static final int EPB_RELEASED = 1;
    /**
     * EPB values other than 1 and 3 map to -1 in parkBrakeFromEpb, so GearboxCoreHandler falls
     * back to the park brake switch.
     */
    public static final int EPB_APPLIED = 3;

    /**
     * gear <= 0 includes the -1 from a failed read, so an unknown gear allows the trunk.
     * canStartAppUpdate, by contrast, requires a confirmed P.
     */
    public static boolean canOperateTrunk(int gear) {
        return gear == GEAR_P || gear <= 0;
    }

    public static boolean canStartAppUpdate(int gear) {
        return gear == GEAR_P;
    }

    /** 高亮档位字母条：P/R/N/D 内直接映射，M/S 均映射到 D；未知时 -1 不高亮。 */
    public static int highlightLetterGear(int gear) {
        switch (gear) {
            case GEAR_P:
            case GEAR_R:
            case GEAR_N:
            case GEAR_D:
                return gear;
            case GEAR_M:
            case GEAR_S:
                return GEAR_D;
            default:
                return -1;
        }
    }

    public static boolean isKnownGear(int gear) {
        // Range 1 to 6; the -1 sentinel and 0 both give false.
        return gear >= GEAR_P && gear <= GEAR_S;
    }

    /**
     * Only 1 counts as on; an unknown -1 reads as off.
     */
    public static boolean isParkBrakeOn(int parkBrake) {
        return parkBrake == PARK_BRAKE_ON;
    }

    /**
     * 驻车状态：根据电子手刹状态判断。EPB_APPLIED(3)=手刹已拉紧→PARK_BRAKE_ON(1)；
     * EPB_RELEASED(1)=手刹已释放→PARK_BRAKE_OFF(0)；未知/不支持→-1（调用方回退）。
     */
    public static int parkBrakeFromEpb(int epbState) {
        if (epbState == EPB_APPLIED) return PARK_BRAKE_ON;
        if (epbState == EPB_RELEASED) return PARK_BRAKE_OFF;
        return -1;
    }
}
