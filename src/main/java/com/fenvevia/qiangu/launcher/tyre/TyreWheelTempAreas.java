/*
 * Converts a wheel position in the temperature numbering to the same wheel's number in the
 * pressure numbering; anything outside 1 to 4 gives -1.
 */
package com.fenvevia.qiangu.launcher.tyre;

/**
 * 仪表胎温区位（1=右前 2=右后 3=左前 4=左后）→ 胎压区位（1=左前 2=右前 3=左后 4=右后）。
 */
public final class TyreWheelTempAreas {

    private TyreWheelTempAreas() {
    }

    /** 未知区位返回 -1。 */
    public static int toTyreArea(int wheelArea) {
        switch (wheelArea) {
            case 1:
                return 2;
            case 2:
                return 4;
            case 3:
                return 1;
            case 4:
                return 3;
            default:
                return -1;
        }
    }
}
