/*
 * Stand-in for the car's vendor framework API (a device), for running the project's code under
 * Robolectric. Only the members the project calls; state is kept in memory.
 */
package android.hardware.bydauto.setting;

import android.content.Context;
import android.hardware.bydauto.AbsBYDAutoDevice;
import android.hardware.bydauto.bodywork.BYDAutoBodyworkDevice;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Car settings: seat ventilation and heating by seat area (1 left, 2 right; level 1 off, starts
 * 1), energy feedback strength (starts 1, standard), the SOC target (starts 50), the inside
 * reading light (1 off, 2 on; starts off), the pad rotation, and the back door by voice
 * (1 open, 3 close, acting on the trunk of {@link BYDAutoBodyworkDevice}). The driving recorder
 * reports 0. Setters return 0 when accepted and -1 for a value they do not know.
 */
public class BYDAutoSettingDevice extends AbsBYDAutoDevice {

    private static final int DEVICE_TYPE = 1010;
    private static final int INSIDE_LIGHT_OFF = 1;
    private static final int INSIDE_LIGHT_ON = 2;
    private static BYDAutoSettingDevice instance;

    private final Context context;
    private final Map<Integer, Integer> seatVentLevels = new ConcurrentHashMap<>();
    private final Map<Integer, Integer> seatHeatLevels = new ConcurrentHashMap<>();
    private int energyFeedback = 1;
    private int socTarget = 50;
    private volatile int insideLight = INSIDE_LIGHT_OFF;
    private volatile int padRotation;

    private BYDAutoSettingDevice(Context context) {
        super(DEVICE_TYPE);
        this.context = context;
    }

    public static synchronized BYDAutoSettingDevice getInstance(Context context) {
        if (instance == null) {
            Context app = context != null ? context.getApplicationContext() : null;
            instance = new BYDAutoSettingDevice(app != null ? app : context);
        }
        return instance;
    }

    public void registerListener(AbsBYDAutoSettingListener listener) {
        addListener(listener);
    }

    public void unregisterListener(AbsBYDAutoSettingListener listener) {
        removeListener(listener);
    }

    // —— seats ——

    public int getSeatVentilatingState(int area) {
        return area >= 1 ? seatVentLevels.getOrDefault(area, 1) : -1;
    }

    public int setSeatVentilatingState(int area, int level) {
        if (area < 1 || level < 0) {
            return -1;
        }
        Integer previous = seatVentLevels.put(area, level);
        if (previous == null || previous != level) {
            notifyListeners(AbsBYDAutoSettingListener.class,
                    l -> l.onSeatVentilatingStateChanged(area, level));
        }
        return 0;
    }

    public int getLeftSeatVentilatingState() {
        return getSeatVentilatingState(1);
    }

    public int getRightSeatVentilatingState() {
        return getSeatVentilatingState(2);
    }

    public int setLeftSeatVentilatingState(int level) {
        return setSeatVentilatingState(1, level);
    }

    public int setRightSeatVentilatingState(int level) {
        return setSeatVentilatingState(2, level);
    }

    public int getSeatHeatingState(int area) {
        return area >= 1 ? seatHeatLevels.getOrDefault(area, 1) : -1;
    }

    public int setSeatHeatingState(int area, int level) {
        if (area < 1 || level < 0) {
            return -1;
        }
        Integer previous = seatHeatLevels.put(area, level);
        if (previous == null || previous != level) {
            notifyListeners(AbsBYDAutoSettingListener.class,
                    l -> l.onSeatHeatingStateChanged(area, level));
        }
        return 0;
    }

    public int getLeftSeatHeatingState() {
        return getSeatHeatingState(1);
    }

    public int getRightSeatHeatingState() {
        return getSeatHeatingState(2);
    }

    public int setLeftSeatHeatingState(int level) {
        return setSeatHeatingState(1, level);
    }

    public int setRightSeatHeatingState(int level) {
        return setSeatHeatingState(2, level);
    }

    // —— energy feedback and SOC target ——

    public synchronized int getEnergyFeedback() {
        return energyFeedback;
    }

    public int setEnergyFeedback(int value) {
        if (value < 0) {
            return -1;
        }
        boolean changed;
        synchronized (this) {
            changed = energyFeedback != value;
            energyFeedback = value;
        }
        if (changed) {
            notifyListeners(AbsBYDAutoSettingListener.class,
                    l -> l.onEnergyFeedbackStrengthChanged(value));
        }
        return 0;
    }

    public synchronized int getSOCTarget() {
        return socTarget;
    }

    public int setSOCTarget(int target) {
        if (target < 0 || target > 100) {
            return -1;
        }
        boolean changed;
        synchronized (this) {
            changed = socTarget != target;
            socTarget = target;
        }
        if (changed) {
            notifyListeners(AbsBYDAutoSettingListener.class, l -> l.onSOCTargetRangeChanged(target));
        }
        return 0;
    }

    // —— driving recorder ——

    public int getDrivingRecorder() {
        return 0;
    }

    public int getDrivingRecorderSwitchState() {
        return 0;
    }

    // —— inside light, back door, pad ——

    /** 1 switches the inside reading light off, 2 on. */
    public int turnOffInsideLight(int state) {
        if (state != INSIDE_LIGHT_OFF && state != INSIDE_LIGHT_ON) {
            return -1;
        }
        insideLight = state;
        return 0;
    }

    public int turnOffInsideLight() {
        return turnOffInsideLight(INSIDE_LIGHT_OFF);
    }

    /** 1 opens the back door (trunk), 3 closes it. */
    public int voiceCtlBackDoor(int action) {
        if (action == 1) {
            return BYDAutoBodyworkDevice.getInstance(context).openTrunkDoor();
        }
        if (action == 3) {
            return BYDAutoBodyworkDevice.getInstance(context).closeTrunkDoor();
        }
        return -1;
    }

    public int setPadRotation(int value) {
        padRotation = value;
        return 0;
    }
}
