package com.fenvevia.qiangu.launcher.bodywork;

/**
 * Body-work window position values.
 */
public final class BodyworkWindowValues {

    private BodyworkWindowValues() {}

    /** Window fully open */
    public static final int STATE_OPEN = 1;
    /** Window fully closed */
    public static final int STATE_CLOSE = 2;
    /** Window half open */
    public static final int STATE_HALF_OPEN = 4;
    /** Ventilation */
    public static final int STATE_VENT = 5;
}
