package com.fenvevia.qiangu.launcher.ac.nav;

import app.dispatch.MathUtils;

/**
 * 导航栏 AC 风模式：取哪一份 drawable 由开关状态、阈值比较与风速共同决定。
 */
public final class NavBarAcWindMode {
    private NavBarAcWindMode() {}

    public static final NavBarAcWindMode INSTANCE = new NavBarAcWindMode();

    /**
     * 风模式 drawable 取值表。
     * 索引布局：0 = 不显示风速时使用；1..7 按风速档位取。
     */
    private static final int[] DRAWABLES = {
            2131231066,
            2131231067,
            2131231068,
            2131231069,
            2131231070,
            2131231071,
            2131231072,
            2131231073,
    };

    /**
     * 根据当前状态挑出要渲染的 drawable id。
     *
     * @param shouldShow   是否按风速显示
     * @param temp         与阈值比较的当前值
     * @param windLevel    风速档位，限制在 1..7
     * @return drawable 资源 id；shouldShow=false 或 temp 低于阈值时返回索引 0 的资源
     */
    public int drawableRes(boolean shouldShow, int temp, int windLevel, int dirtyThresholdC) {
        // 索引 0：不显示或低于阈值；1..7：按风速档位。
        int idx = (!shouldShow || temp < dirtyThresholdC) ? 0 : MathUtils.clamp(windLevel, 1, 7);
        // Index 0 covers the hidden case and temp below the threshold. A temp equal to the
        // threshold still shows the wind level. windLevel is clamped with bounds 1 and 7, which
        // match table indices 1..7 of the 8 entries.
        return DRAWABLES[idx];
    }
}
