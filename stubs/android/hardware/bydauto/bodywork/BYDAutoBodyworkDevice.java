/*
 * Stand-in for the car's vendor framework API (a device), for running the project's code under
 * Robolectric. Only the members the project calls; state is kept in memory.
 */
package android.hardware.bydauto.bodywork;

import android.content.Context;
import android.hardware.bydauto.AbsBYDAutoDevice;

/**
 * Doors, trunk, windows, sunroof and sunshade. All start closed.
 *
 * <p>Doors: area 1 left front, 2 right front, 3 left rear, 4 right rear, 6 trunk; state 0 closed,
 * 1 open, and 2 (open) for the trunk. The string setters take {@code "area,state"} or, for the
 * trunk, {@code "state"}.
 *
 * <p>Windows: area 1..4 as the doors, 5 sunroof, 6 sunshade. A window state is 1 open, 2 closed,
 * 4 half open, 5 vent (0 keeps a window as it is); each state goes with an open percent (100, 0,
 * 50, 20) and each percent with a state (0..2 closed, 3..30 vent, 31..94 half, 95..100 open).
 *
 * <p>Writes return 0 when accepted and -1 for an unknown area or value.
 */
public class BYDAutoBodyworkDevice extends AbsBYDAutoDevice {

    private static final int DEVICE_TYPE = 1001;
    private static final int AREA_TRUNK = 6;
    private static final int WINDOW_OPEN = 1;
    private static final int WINDOW_CLOSED = 2;
    private static final int WINDOW_HALF = 4;
    private static final int WINDOW_VENT = 5;
    private static BYDAutoBodyworkDevice instance;

    /** Indexed by area 1..6; index 0 and 5 of the doors are unused. */
    private final int[] doorStates = new int[7];
    private final int[] windowPercents = new int[7];
    private volatile String autoVin;

    private BYDAutoBodyworkDevice() {
        super(DEVICE_TYPE);
    }

    public static synchronized BYDAutoBodyworkDevice getInstance(Context context) {
        if (instance == null) {
            instance = new BYDAutoBodyworkDevice();
        }
        return instance;
    }

    public void registerListener(AbsBYDAutoBodyworkListener listener) {
        addListener(listener);
    }

    public void unregisterListener(AbsBYDAutoBodyworkListener listener) {
        removeListener(listener);
    }

    // —— doors and trunk ——

    /** State of door area 1..4 or the trunk (6); -1 for another area. */
    public synchronized int getDoorState(int area) {
        return isDoorArea(area) ? doorStates[area] : -1;
    }

    /** The VIN, or null while none is known. */
    public String getAutoVIN() {
        return autoVin;
    }

    public int setTrunkState(String state) {
        return setDoor(AREA_TRUNK, parse(state));
    }

    public int setLuggageDoorState(String state) {
        return setDoor(AREA_TRUNK, parse(state));
    }

    public int setDoorState(String areaAndState) {
        return setDoorFromPair(areaAndState);
    }

    public int setBodyCtrlState(String areaAndState) {
        return setDoorFromPair(areaAndState);
    }

    public int setDoorCtrl(String areaAndState) {
        return setDoorFromPair(areaAndState);
    }

    public int openTrunkDoor() {
        return setDoor(AREA_TRUNK, 1);
    }

    public int closeTrunkDoor() {
        return setDoor(AREA_TRUNK, 0);
    }

    private int setDoorFromPair(String areaAndState) {
        String[] parts = areaAndState != null ? areaAndState.split(",") : new String[0];
        if (parts.length != 2) {
            return -1;
        }
        return setDoor(parse(parts[0]), parse(parts[1]));
    }

    private int setDoor(int area, int state) {
        boolean valid = isDoorArea(area)
                && (state == 0 || state == 1 || (state == 2 && area == AREA_TRUNK));
        if (!valid) {
            return -1;
        }
        boolean changed;
        synchronized (this) {
            changed = doorStates[area] != state;
            doorStates[area] = state;
        }
        if (changed) {
            notifyListeners(AbsBYDAutoBodyworkListener.class, l -> l.onDoorStateChanged(area, state));
        }
        return 0;
    }

    private static boolean isDoorArea(int area) {
        return (area >= 1 && area <= 4) || area == AREA_TRUNK;
    }

    private static int parse(String value) {
        try {
            return Integer.parseInt(value.trim());
        } catch (RuntimeException e) {
            return Integer.MIN_VALUE;
        }
    }

    // —— windows, sunroof and sunshade ——

    /** Sets the four windows (left front, right front, left rear, right rear); 0 keeps one. */
    public int setAllWindowState(int leftFront, int rightFront, int leftRear, int rightRear) {
        int[] states = {leftFront, rightFront, leftRear, rightRear};
        for (int state : states) {
            if (state != 0 && percentOfState(state) < 0) {
                return -1;
            }
        }
        for (int i = 0; i < states.length; i++) {
            if (states[i] != 0) {
                setPercent(i + 1, percentOfState(states[i]));
            }
        }
        return 0;
    }

    /** Sets one window area 1..4 to a window state. */
    public int setBodyWindowCtrlState(int area, int state) {
        if (area < 1 || area > 4 || percentOfState(state) < 0) {
            return -1;
        }
        setPercent(area, percentOfState(state));
        return 0;
    }

    /** Sets the sunroof open percent 0..100. */
    public int setMoonRoofState(int openPercent) {
        return setPercentChecked(5, openPercent);
    }

    /** Sets the sunshade open percent 0..100. */
    public int setSunshadeState(int openPercent) {
        return setPercentChecked(6, openPercent);
    }

    /** Moves the sunroof to a window state (1 open, 2 closed, 4 half open, 5 vent). */
    public int voiceCtlMoonRoof(int action) {
        int percent = percentOfState(action);
        if (percent < 0) {
            return -1;
        }
        setPercent(5, percent);
        return 0;
    }

    /** Open percent of area 1..6, or -1 for another area. */
    public synchronized int getWindowOpenPercent(int area) {
        return area >= 1 && area <= 6 ? windowPercents[area] : -1;
    }

    /** Window state of area 1..6 from its open percent, or -1 for another area. */
    public synchronized int getWindowState(int area) {
        if (area < 1 || area > 6) {
            return -1;
        }
        int percent = windowPercents[area];
        if (percent <= 2) {
            return WINDOW_CLOSED;
        }
        if (percent <= 30) {
            return WINDOW_VENT;
        }
        return percent < 95 ? WINDOW_HALF : WINDOW_OPEN;
    }

    private int setPercentChecked(int area, int percent) {
        if (percent < 0 || percent > 100) {
            return -1;
        }
        setPercent(area, percent);
        return 0;
    }

    private synchronized void setPercent(int area, int percent) {
        windowPercents[area] = percent;
    }

    private static int percentOfState(int state) {
        switch (state) {
            case WINDOW_OPEN:
                return 100;
            case WINDOW_CLOSED:
                return 0;
            case WINDOW_HALF:
                return 50;
            case WINDOW_VENT:
                return 20;
            default:
                return -1;
        }
    }
}
