/*
 * Defines the compressor switch values for area 1, off 0 and on 1; isValid accepts only those two,
 * isOn only 1, and the private constructor leaves INSTANCE as the shared object.
 */
package com.fenvevia.qiangu.launcher.ac.nav;

/**
 * 导航栏开关：空调压缩机。
 *
 * <p>只有两个离散状态。
 */
public final class NavBarAcCompressor {
    private NavBarAcCompressor() {}

    public static final NavBarAcCompressor INSTANCE = new NavBarAcCompressor();

    /** area：恒为 1。 */
    public static final int AREA = 1;

    public static final int MODE_OFF = 0;
    public static final int MODE_ON = 1;

    public boolean isValid(int mode) {
        return mode == MODE_OFF || mode == MODE_ON;
    }

    public boolean isOn(int mode) {
        return mode == MODE_ON;
    }
}
