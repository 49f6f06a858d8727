package com.fenvevia.qiangu.launcher.avh;

/**
 * BYD 自动驻车（AVH，auto-vehicle-hold）状态数值常量。
 *
 * <p>所有字段均为 int；{@code BYDAvhDeviceManager} 直接回调 int。
 */
public final class AvhValues {

    private AvhValues() { }

    // ── AVH state ─────────────────────────────────────────────────────
    /** <b>AVH 激活。</b> */
    public static final int STATE_ACTIVE = 0x02;
    /** <b>AVH 关闭。</b> */
    public static final int STATE_OFF = 0x00;
    /** <b>AVH 待机。</b> */
    public static final int STATE_STANDBY = 0x01;
    /** <b>AVH 其他。</b> */
    public static final int STATE_OTHER = 0x03;

    // ── 判定 ──────────────────────────────────────────────────────────
    /** 是否 AVH 激活（仅 {@link #STATE_ACTIVE}）。 */
    public static boolean isActive(int avh) {
        return avh == STATE_ACTIVE;
    }

    /** 是否已知状态：{@link #STATE_OFF} 到 {@link #STATE_OTHER} 之间。 */
    public static boolean isKnownState(int avh) {
        // -1, which marks an unread value, falls outside the range and so counts as unknown.
        return avh >= STATE_OFF && avh <= STATE_OTHER;
    }

    /** 是否 AVH 待机。 */
    public static boolean isStandby(int avh) {
        return avh == STATE_STANDBY;
    }
}
