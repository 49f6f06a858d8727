/*
 * Stand-in for the car's vendor framework API (a device), for running the project's code under
 * Robolectric. Only the members the project calls; state is kept in memory.
 */
package android.hardware.bydauto.ac;

import android.content.Context;
import android.hardware.bydauto.AbsBYDAutoDevice;

/**
 * The climate unit. Values and their start:
 * <ul>
 *   <li>AC state: 0 off, 1 on; starts off ({@link #startAc()}, {@link #stopAc()}).</li>
 *   <li>Control mode 0 auto, 1 manual; compressor 0 off, 1 on; temperature control mode
 *       0 unified (the driver's temperature also sets the passenger's), 1 dual; cycle 0
 *       external, 1 internal; ventilation 0 off, 1 on; all start 0.</li>
 *   <li>Wind level 0..7, starts 0; wind mode reads 0.</li>
 *   <li>Temperatures in degrees Celsius by area: 1 driver and 2 passenger (settable),
 *       3 interior and 4 outdoor (read only); all start 0.</li>
 *   <li>Defrost by area 1 front, 2 rear: 0 off, 1 on; start off.</li>
 * </ul>
 * Every write returns 0 when accepted and -1 for an area or value it does not know, and tells
 * the listeners of each value that changed.
 */
public class BYDAutoAcDevice extends AbsBYDAutoDevice {

    private static final int DEVICE_TYPE = 1000;
    private static BYDAutoAcDevice instance;

    private int acState;
    private int controlMode;
    private int compressorMode;
    private int temperatureControlMode;
    private int windLevel;
    private int ventilationState;
    private int cycleMode;
    /** Indexed by temperature area 1..4. */
    private final int[] temperatures = new int[5];
    /** Indexed by defrost area 1..2. */
    private final int[] defrostStates = new int[3];

    private BYDAutoAcDevice() {
        super(DEVICE_TYPE);
    }

    public static synchronized BYDAutoAcDevice getInstance(Context context) {
        if (instance == null) {
            instance = new BYDAutoAcDevice();
        }
        return instance;
    }

    public void registerListener(AbsBYDAutoAcListener listener) {
        addListener(listener);
    }

    public void unregisterListener(AbsBYDAutoAcListener listener) {
        removeListener(listener);
    }

    // —— reads ——

    public synchronized int getAcState() {
        return acState;
    }

    public synchronized int getControlMode() {
        return controlMode;
    }

    public synchronized int getCompressorMode() {
        return compressorMode;
    }

    public synchronized int getTemperatureControlMode() {
        return temperatureControlMode;
    }

    public int getWindMode() {
        return 0;
    }

    public synchronized int getWindLevel() {
        return windLevel;
    }

    public synchronized int getVentilationState() {
        return ventilationState;
    }

    public synchronized int getCycleMode() {
        return cycleMode;
    }

    /** Temperature of area 1..4, or -1 for another area. */
    public synchronized int getTemperature(int area) {
        return area >= 1 && area <= 4 ? temperatures[area] : -1;
    }

    /** Defrost state of area 1..2, or -1 for another area. */
    public synchronized int getDefrostState(int area) {
        return area == 1 || area == 2 ? defrostStates[area] : -1;
    }

    // —— writes ——

    public int startAc() {
        boolean changed;
        synchronized (this) {
            changed = acState != 1;
            acState = 1;
        }
        if (changed) {
            notifyListeners(AbsBYDAutoAcListener.class, l -> l.onAcStateChanged(1));
        }
        return 0;
    }

    public int stopAc() {
        boolean changed;
        synchronized (this) {
            changed = acState != 0;
            acState = 0;
        }
        if (changed) {
            notifyListeners(AbsBYDAutoAcListener.class, l -> l.onAcStateChanged(0));
        }
        return 0;
    }

    public int setControlMode(int mode) {
        if (!isSwitch(mode)) {
            return -1;
        }
        boolean changed;
        synchronized (this) {
            changed = controlMode != mode;
            controlMode = mode;
        }
        if (changed) {
            notifyListeners(AbsBYDAutoAcListener.class, l -> l.onControlModeChanged(mode));
        }
        return 0;
    }

    public int setCompressorMode(int mode) {
        if (!isSwitch(mode)) {
            return -1;
        }
        boolean changed;
        synchronized (this) {
            changed = compressorMode != mode;
            compressorMode = mode;
        }
        if (changed) {
            notifyListeners(AbsBYDAutoAcListener.class, l -> l.onCompressorModeChanged(mode));
        }
        return 0;
    }

    public int setTemperatureControlMode(int mode) {
        if (!isSwitch(mode)) {
            return -1;
        }
        boolean changed;
        synchronized (this) {
            changed = temperatureControlMode != mode;
            temperatureControlMode = mode;
        }
        if (changed) {
            notifyListeners(AbsBYDAutoAcListener.class,
                    l -> l.onTemperatureControlModeChanged(mode));
        }
        return 0;
    }

    public int setWindLevel(int level) {
        if (level < 0 || level > 7) {
            return -1;
        }
        boolean changed;
        synchronized (this) {
            changed = windLevel != level;
            windLevel = level;
        }
        if (changed) {
            notifyListeners(AbsBYDAutoAcListener.class, l -> l.onWindLevelChanged(level));
        }
        return 0;
    }

    public int setVentilationState(int state) {
        if (!isSwitch(state)) {
            return -1;
        }
        boolean changed;
        synchronized (this) {
            changed = ventilationState != state;
            ventilationState = state;
        }
        if (changed) {
            notifyListeners(AbsBYDAutoAcListener.class, l -> l.onVentilationStateChanged(state));
        }
        return 0;
    }

    public int setCycleMode(int mode) {
        if (!isSwitch(mode)) {
            return -1;
        }
        boolean changed;
        synchronized (this) {
            changed = cycleMode != mode;
            cycleMode = mode;
        }
        if (changed) {
            notifyListeners(AbsBYDAutoAcListener.class, l -> l.onCycleModeChanged(mode));
        }
        return 0;
    }

    /** Sets the driver's (1) or passenger's (2) temperature. */
    public int setTemperature(int area, int value) {
        if (area != 1 && area != 2) {
            return -1;
        }
        boolean unified;
        synchronized (this) {
            unified = temperatureControlMode == 0;
        }
        setTemperatureOf(area, value);
        if (unified && area == 1) {
            setTemperatureOf(2, value);
        }
        return 0;
    }

    public int setDefrostState(int area, int state) {
        if ((area != 1 && area != 2) || !isSwitch(state)) {
            return -1;
        }
        boolean changed;
        synchronized (this) {
            changed = defrostStates[area] != state;
            defrostStates[area] = state;
        }
        if (changed) {
            notifyListeners(AbsBYDAutoAcListener.class, l -> l.onDefrostStateChanged(area, state));
        }
        return 0;
    }

    private void setTemperatureOf(int area, int value) {
        boolean changed;
        synchronized (this) {
            changed = temperatures[area] != value;
            temperatures[area] = value;
        }
        if (changed) {
            notifyListeners(AbsBYDAutoAcListener.class, l -> l.onTemperatureChanged(area, value));
        }
    }

    private static boolean isSwitch(int value) {
        return value == 0 || value == 1;
    }
}
