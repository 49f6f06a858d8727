/*
 * Binds each seat side to its heat get/set command names, its change event name, and the area
 * number used for device calls. The get/set strings are the same literals
 * SeatVentCoreHandler.handleCommand matches, so renaming one requires renaming the other. The area
 * values match the 1/2 that the handler passes for left and right.
 */
package com.fenvevia.qiangu.launcher.setting;

/**
 * 座椅加热侧别（area=1 左、area=2 右）。
 */
public enum SeatHeatSide {

    LEFT(
            "getLeftSeatHeatState",
            "setLeftSeatHeatState",
            "leftSeatHeatChanged",
            1
    ),
    RIGHT(
            "getRightSeatHeatState",
            "setRightSeatHeatState",
            "rightSeatHeatChanged",
            2
    );

    private final String getCommand;
    private final String setCommand;
    private final String changeEvent;
    private final int area;

    SeatHeatSide(String getCommand, String setCommand, String changeEvent, int area) {
        this.getCommand = getCommand;
        this.setCommand = setCommand;
        this.changeEvent = changeEvent;
        this.area = area;
    }

    public final String getGetCommand() {
        return getCommand;
    }

    public final String getSetCommand() {
        return setCommand;
    }

    public final String getChangeEvent() {
        return changeEvent;
    }

    public final int getArea() {
        return area;
    }
}
