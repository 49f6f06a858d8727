/*
 * Converts energy-feedback levels between device reads and write values, and infers from reads
 * whether this session's device uses 1/2 or 0/1 for standard/strong. The scheme and the lowest and
 * highest raw values seen are static state shared by every caller until resetSession restores the
 * defaults. Reads through normalizeRead or isStrongDeviceRaw record the value, and the write
 * helpers and the strong check consult what has been recorded. Integer.MIN_VALUE means "no
 * reading" and is never recorded.
 */
package com.fenvevia.qiangu.launcher.setting;

/**
 * 能量回馈挡位：设备可能使用 标准=1/强=2（OFFICIAL_1_2）或 标准=0/强=1（ZHI_0_1）两种编码。
 * 读回值无法直接区分两种写法；本类记录会话内最低/最高原始值并据此推断编码方案。
 */
public final class EnergyFeedbackValues {

    /** 写入标准档 */
    public static final int SDK_STANDARD = 1;
    /** 写入强档（3 档设备上为高档） */
    public static final int SDK_STRONG = 2;
    /** 0/1 编码下的标准/强档写入值 */
    public static final int SDK_STANDARD_ZHI = 0;
    public static final int SDK_STRONG_ZHI = 1;

    public enum Scheme {
        /** 标准=1 强=2（默认；或本会话见过 2 档） */
        OFFICIAL_1_2,
        /** 标准=0 强=1（本会话见过 0） */
        ZHI_0_1
    }

    private static volatile Scheme detectedScheme = Scheme.OFFICIAL_1_2;
    /**
     * Start at the opposite extremes so the first recorded value becomes both the minimum and the
     * maximum.
     */
    private static volatile int minDeviceRaw = Integer.MAX_VALUE;
    private static volatile int maxDeviceRaw = Integer.MIN_VALUE;

    private EnergyFeedbackValues() {}

    public static int sanitizeRaw(int raw) {
        return normalizeRead(raw);
    }

    /** 设备原始值 → 本端规范：0/1/2 原样返回，小于 0 视为 0。 */
    public static int normalizeRead(int raw) {
        if (raw == Integer.MIN_VALUE) return Integer.MIN_VALUE;
        noteDeviceRaw(raw);
        if (raw == SDK_STANDARD_ZHI) return SDK_STANDARD_ZHI;
        if (raw == SDK_STRONG) return SDK_STRONG;
        if (raw == SDK_STRONG_ZHI) return SDK_STRONG_ZHI;
        if (raw == SDK_STANDARD) return SDK_STANDARD;
        // Negatives collapse to 0 here, but the negative itself was already recorded as the
        // minimum. So a read of -1 does not switch the write helpers to 0/1.
        if (raw < 1) return SDK_STANDARD_ZHI;
        return raw;
    }

    /** 记录原始档位，推断会话内编码方案。 */
    public static void noteDeviceRaw(int raw) {
        if (raw == Integer.MIN_VALUE) return;
        if (raw < minDeviceRaw) minDeviceRaw = raw;
        if (raw > maxDeviceRaw) maxDeviceRaw = raw;
        // A 0 switches to 0/1 and a 2 switches back to 1/2. A 1 restores 1/2 only if no 0 has been
        // seen, because 1 is valid in both schemes.
        if (raw == SDK_STANDARD_ZHI) {
            detectedScheme = Scheme.ZHI_0_1;
        } else if (raw == SDK_STRONG) {
            detectedScheme = Scheme.OFFICIAL_1_2;
        } else if (raw == SDK_STRONG_ZHI) {
            if (minDeviceRaw != SDK_STANDARD_ZHI) {
                detectedScheme = Scheme.OFFICIAL_1_2;
            }
        }
    }

    public static Scheme getDetectedScheme() {
        return detectedScheme;
    }

    public static void resetSession() {
        detectedScheme = Scheme.OFFICIAL_1_2;
        minDeviceRaw = Integer.MAX_VALUE;
        maxDeviceRaw = Integer.MIN_VALUE;
    }

    /** 标准档写入值。 */
    public static int sdkStandardForWrite() {
        // The minimum check keeps 0/1 even after a later 2 resets the scheme. For example, reads 0
        // then 2 still write 0 for standard.
        if (minDeviceRaw == SDK_STANDARD_ZHI || detectedScheme == Scheme.ZHI_0_1) {
            return SDK_STANDARD_ZHI;
        }
        return SDK_STANDARD;
    }

    /** 强档写入值。 */
    public static int sdkStrongForWrite() {
        if (minDeviceRaw == SDK_STANDARD_ZHI || detectedScheme == Scheme.ZHI_0_1) {
            return SDK_STRONG_ZHI;
        }
        return SDK_STRONG;
    }

    public static boolean isStrong(int raw) {
        return isStrongDeviceRaw(raw);
    }

    /** 设备原始值是否为强档（原始值 1 按会话内推断的编码方案判断）。 */
    public static boolean isStrongDeviceRaw(int raw) {
        if (raw == Integer.MIN_VALUE) return false;
        noteDeviceRaw(raw);
        if (raw == SDK_STANDARD_ZHI) return false;
        if (raw == SDK_STRONG) return true;
        // With raw 1: if a 0 was seen, it is strong (0/1). If a 2 was seen, it is standard (1/2).
        // Otherwise the scheme noted just above decides.
        if (raw == SDK_STRONG_ZHI) {
            if (minDeviceRaw == SDK_STANDARD_ZHI) return true;
            if (maxDeviceRaw >= SDK_STRONG) return false;
            return detectedScheme == Scheme.ZHI_0_1;
        }
        return raw > SDK_STRONG_ZHI;
    }

    /** 写入成功后：写入强/标准档是否为强。 */
    public static boolean isStrongFromWriteValue(int sdkLevel) {
        if (sdkLevel == SDK_STRONG) return true;
        // A written 1 counts as strong only when this session writes 1 for strong, which is the
        // 0/1 case.
        if (sdkLevel == SDK_STRONG_ZHI) return sdkStrongForWrite() == SDK_STRONG_ZHI;
        if (sdkLevel == SDK_STANDARD_ZHI || sdkLevel == SDK_STANDARD) return false;
        return sdkLevel > SDK_STRONG_ZHI;
    }

    /** 一键切换：强档 → 标准档写入值，否则 → 强档写入值。 */
    public static int toggleSdk(int sdkLevel) {
        // Example: a read of 2 is strong, so this returns the standard write value, which is 1, or
        // 0 if a 0 was seen this session.
        int l = normalizeRead(sdkLevel);
        if (l == Integer.MIN_VALUE) return sdkStandardForWrite();
        if (isStrongDeviceRaw(l)) return sdkStandardForWrite();
        return sdkStrongForWrite();
    }

    /** 备用写入值映射：1→0、2→1、0→1，其余→2。 */
    public static int alternateWriteValue(int sdkLevel) {
        if (sdkLevel == SDK_STANDARD) return SDK_STANDARD_ZHI;
        if (sdkLevel == SDK_STRONG) return SDK_STRONG_ZHI;
        if (sdkLevel == SDK_STANDARD_ZHI) return SDK_STRONG_ZHI;
        if (sdkLevel == SDK_STRONG_ZHI) return SDK_STRONG;
        return SDK_STRONG;
    }
}
