/*
 * Keeps one process-wide cache of live trip figures read from the car SDK's instrument and
 * statistic devices, and hands them out as a JSON snapshot. The constructor gets both devices,
 * registers a listener on each, restores a saved odometer base and does a full synchronous read.
 * After that, each SDK callback updates one cached field and pushes a fresh snapshot to the single
 * ChangeListener. Trip mileage comes from the instrument while its converter accepts the value;
 * otherwise it is the odometer reading taken against a base persisted through
 * JourneyStatsSnapshotFile. readSync re-polls every field, and release unregisters the listeners
 * and clears the cache.
 */
package com.fenvevia.qiangu.launcher.journey;

import android.content.Context;
import android.hardware.bydauto.instrument.AbsBYDAutoInstrumentListener;
import android.hardware.bydauto.instrument.BYDAutoInstrumentDevice;
import android.hardware.bydauto.statistic.AbsBYDAutoStatisticListener;
import android.hardware.bydauto.statistic.BYDAutoStatisticDevice;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;

import org.json.JSONObject;

import app.util.LauncherUtils;
import app.log.LogHelper;

/**
 * BYD 车机 SDK「仪表」与「统计」实时行程字段。
 */
public final class BYDJourneyStatsDeviceManager {

    private static final String TAG = "BYDJourneyStatsMgr";

    /**
     * Called from notifyChanged with the current snapshot, only when that snapshot has at least
     * one key; anything it throws is logged and swallowed.
     */
    public interface ChangeListener {
        void onJourneyStatsChanged(JSONObject snapshot);
    }

    /**
     * Volatile so the unlocked fast path in getOrCreate sees a fully built instance.
     */
    private static volatile BYDJourneyStatsDeviceManager sInstance;

    /**
     * Either device may be null when its getInstance threw or returned null; every reader checks
     * for null first.
     */
    private final BYDAutoInstrumentDevice instrument;
    private final BYDAutoStatisticDevice statistic;
    /**
     * Records whether registration succeeded, so release only unregisters listeners that were
     * actually added.
     */
    private final boolean instrumentListenerRegistered;
    private final boolean statisticListenerRegistered;
    /**
     * Non-null only when neither device could be obtained.
     */
    private final String initError;

    /**
     * Written by SDK callbacks and by readSync. Null means no value has been accepted yet, and
     * buildJson leaves that key out; a rejected reading never overwrites an earlier accepted one.
     */
    private volatile Double cachedMileageKm;
    private volatile Double cachedTimeHours;
    private volatile Double cachedFuelPhm;
    private volatile Double cachedElecPhm;
    private volatile Integer cachedElecPercent;
    private volatile Integer cachedFuelPercent;
    private volatile Integer cachedElecRangeKm;
    private volatile Integer cachedFuelRangeKm;
    private volatile Integer cachedDirection;

    /** 仪表行程里程无效时，用统计 API 的累计里程 (ODO) 相对基准计算本程里程（单位 km） */
    private volatile Integer odoTripBaseKm;
    /**
     * True while mileage is derived from the odometer; onTotalMileageValueChanged ignores odometer
     * updates unless this is set.
     */
    private volatile boolean usingOdoTrip;

    /**
     * Swapped by getOrCreate on each later call and read once per notification.
     */
    private volatile ChangeListener changeListener;

    /**
     * Each device is set up on its own, so an instrument failure does not stop the statistic
     * device from being used; err keeps the first failure message only.
     */
    private BYDJourneyStatsDeviceManager(Context context, ChangeListener listener) {
        this.changeListener = listener;
        BYDAutoInstrumentDevice inst = null;
        BYDAutoStatisticDevice stat = null;
        String err = null;
        boolean instOk = false;
        boolean statOk = false;

        try {
            inst = BYDAutoInstrumentDevice.getInstance(context);
        } catch (Throwable t) {
            err = t.getClass().getSimpleName() + ": " + String.valueOf(t.getMessage());
            Log.e(TAG, "instrument init", t);
        }

        if (inst != null) {
            try {
                // instrumentListener is an instance field initializer, so it has already run
                // before this constructor body and is non-null here.
                inst.registerListener(instrumentListener);
                instOk = true;
                Log.i(TAG, "instrument registerListener ok");
            } catch (Throwable t) {
                Log.w(TAG, "instrument registerListener failed: " + t.getMessage());
            }
        } else if (err == null) {
            err = "Instrument getInstance 返回 null";
        }

        try {
            stat = BYDAutoStatisticDevice.getInstance(context);
        } catch (Throwable t) {
            // An earlier instrument error is kept in preference to this one.
            if (err == null) {
                err = t.getClass().getSimpleName() + ": " + String.valueOf(t.getMessage());
            }
            Log.e(TAG, "statistic init", t);
        }

        if (stat != null) {
            try {
                stat.registerListener(statisticListener);
                statOk = true;
                Log.i(TAG, "statistic registerListener ok");
            } catch (Throwable t) {
                Log.w(TAG, "statistic registerListener failed: " + t.getMessage());
            }
        } else if (err == null) {
            err = "Statistic getInstance 返回 null";
        }

        this.instrument = inst;
        this.statistic = stat;
        // A single working device is enough for a null error. Example: instrument getInstance
        // throws while statistic succeeds, so initError is null and isReady returns true.
        this.initError = (inst == null && stat == null) ? (err != null ? err : "SDK 未就绪") : null;
        this.instrumentListenerRegistered = instOk;
        this.statisticListenerRegistered = statOk;

        // 冷启动：读取上次保存的 ODO 基准并立即回填里程
        odoTripBaseKm = JourneyStatsSnapshotFile.readOdoBase();
        // A restored base puts mileage into odometer mode at once, so odometer callbacks update
        // the trip before any instrument reading arrives.
        usingOdoTrip = odoTripBaseKm != null;
        // The returned snapshot is discarded and no listener is notified; this only fills the
        // cache.
        readSync();
    }

    /**
     * The first call builds the instance with its context. Later calls ignore the context they
     * pass and only replace the listener. The lock is taken only while no instance exists yet.
     */
    public static BYDJourneyStatsDeviceManager getOrCreate(Context context, ChangeListener listener) {
        BYDJourneyStatsDeviceManager inst = sInstance;
        if (inst != null) {
            inst.setChangeListener(listener);
            return inst;
        }
        synchronized (BYDJourneyStatsDeviceManager.class) {
            if (sInstance == null) {
                sInstance = new BYDJourneyStatsDeviceManager(context, listener);
            } else {
                sInstance.setChangeListener(listener);
            }
            return sInstance;
        }
    }

    public static void releaseSingleton() {
        BYDJourneyStatsDeviceManager inst = sInstance;
        // The reference is cleared before releasing, so a following getOrCreate builds a new
        // instance.
        sInstance = null;
        if (inst != null) {
            inst.release();
        }
    }

    public void setChangeListener(ChangeListener listener) {
        this.changeListener = listener;
    }

    /**
     * Clears the odometer base in memory only; the persisted base file is left as is, so a new
     * instance restores it.
     */
    public void release() {
        if (instrument != null && instrumentListenerRegistered) {
            try {
                instrument.unregisterListener(instrumentListener);
            } catch (Throwable ignored) {
            }
        }
        if (statistic != null && statisticListenerRegistered) {
            try {
                statistic.unregisterListener(statisticListener);
            } catch (Throwable ignored) {
            }
        }
        cachedMileageKm = null;
        cachedTimeHours = null;
        cachedFuelPhm = null;
        cachedElecPhm = null;
        cachedElecPercent = null;
        cachedFuelPercent = null;
        cachedElecRangeKm = null;
        cachedFuelRangeKm = null;
        cachedDirection = null;
        odoTripBaseKm = null;
        usingOdoTrip = false;
    }

    /**
     * Each read keeps the previous cached value when the device is missing, the call throws, or
     * the converter rejects the reading. The mileage read may create or clear the persisted
     * odometer base. This method does not notify the listener.
     */
    public JSONObject readSync() {
        readMileageFromDevice();
        readTimeFromDevice();
        readFuelFromDevice();
        readElecFromDevice();
        readElecPercentFromDevice();
        readFuelPercentFromDevice();
        readElecRangeFromDevice();
        readFuelRangeFromDevice();
        readDirectionFromDevice();
        return buildJson();
    }

    /**
     * Only non-null fields become keys, so the object is empty when nothing has been accepted. If
     * a put throws, the keys added before it are still returned.
     */
    public JSONObject buildJson() {
        JSONObject o = new JSONObject();
        try {
            if (cachedMileageKm != null) {
                o.put("journeyMileageKm", cachedMileageKm);
            }
            if (cachedTimeHours != null) {
                o.put("journeyTimeHours", cachedTimeHours);
            }
            if (cachedFuelPhm != null) {
                o.put("fuelPhm", cachedFuelPhm);
            }
            if (cachedElecPhm != null) {
                o.put("elecPhm", cachedElecPhm);
            }
            if (cachedElecPercent != null) {
                o.put("elecPercent", cachedElecPercent);
            }
            if (cachedFuelPercent != null) {
                o.put("fuelPercent", cachedFuelPercent);
            }
            if (cachedElecRangeKm != null) {
                o.put("elecRangeKm", cachedElecRangeKm);
            }
            if (cachedFuelRangeKm != null) {
                o.put("fuelRangeKm", cachedFuelRangeKm);
            }
            if (cachedDirection != null) {
                o.put("direction", cachedDirection);
            }
        } catch (Throwable ignored) {
        }
        return o;
    }

    /**
     * True once at least one device was obtained; it says nothing about whether the listeners are
     * registered.
     */
    public boolean isReady() {
        return (instrument != null || statistic != null) && initError == null;
    }

    public String getInitError() {
        return initError;
    }

    public boolean isInstrumentListenerRegistered() {
        return instrumentListenerRegistered;
    }

    public boolean isStatisticListenerRegistered() {
        return statisticListenerRegistered;
    }

    /**
     * Every callback notifies, even when the new value was rejected, so the listener can receive
     * an unchanged snapshot.
     */
    private final AbsBYDAutoInstrumentListener instrumentListener = new AbsBYDAutoInstrumentListener() {
        @Override
        public void onCurrentJourneyDriveTimeChanged(double value) {
            if (JourneyStatsValues.isValidTimeHours(value)) {
                cachedTimeHours = value;
            }
            Log.i(TAG, "onCurrentJourneyDriveTimeChanged value=" + value);
            notifyChanged();
        }

        @Override
        public void onCurrentJourneyDriveMileageChanged(double value) {
            // Either stores the instrument's value or falls back to the odometer; see
            // applyInstrumentMileage.
            applyInstrumentMileage(value);
            notifyChanged();
        }

        @Override
        public void onDirectionInfoChanged(int value) {
            Integer d = JourneyStatsValues.toDirectionOrNull(value);
            if (d != null) {
                cachedDirection = d;
            }
            LauncherUtils.logInfoIndexed("onDirectionInfoChanged value=", value, TAG);
            notifyChanged();
        }
    };

    /**
     * Receives consumption, charge and fuel percentages, ranges and the odometer. Each of these
     * follows the same accept-or-keep pattern as the instrument callbacks.
     */
    private final AbsBYDAutoStatisticListener statisticListener = new AbsBYDAutoStatisticListener() {
        @Override
        public void onLastFuelConPHMChanged(double value) {
            if (JourneyStatsValues.isValidFuelPhm(value)) {
                cachedFuelPhm = value;
            }
            Log.i(TAG, "onLastFuelConPHMChanged value=" + value);
            notifyChanged();
        }

        @Override
        public void onLastElecConPHMChanged(double value) {
            if (JourneyStatsValues.isValidElecPhm(value)) {
                cachedElecPhm = value;
            }
            Log.i(TAG, "onLastElecConPHMChanged value=" + value);
            notifyChanged();
        }

        @Override
        public void onElecPercentageChanged(double value) {
            Integer p = JourneyStatsValues.toPercentIntOrNull(value);
            if (p != null) {
                cachedElecPercent = p;
            }
            Log.i(TAG, "onElecPercentageChanged value=" + value);
            notifyChanged();
        }

        @Override
        public void onFuelPercentageChanged(int value) {
            Integer p = JourneyStatsValues.toPercentIntOrNull(value);
            if (p != null) {
                cachedFuelPercent = p;
            }
            LauncherUtils.logInfoIndexed("onFuelPercentageChanged value=", value, TAG);
            notifyChanged();
        }

        @Override
        public void onElecDrivingRangeChanged(int value) {
            Integer r = JourneyStatsValues.toRangeKmOrNull(value);
            if (r != null) {
                cachedElecRangeKm = r;
            }
            LauncherUtils.logInfoIndexed("onElecDrivingRangeChanged value=", value, TAG);
            notifyChanged();
        }

        @Override
        public void onFuelDrivingRangeChanged(int value) {
            Integer r = JourneyStatsValues.toRangeKmOrNull(value);
            if (r != null) {
                cachedFuelRangeKm = r;
            }
            LauncherUtils.logInfoIndexed("onFuelDrivingRangeChanged value=", value, TAG);
            notifyChanged();
        }

        @Override
        public void onTotalMileageValueChanged(int value) {
            // Odometer ticks are dropped while the instrument supplies mileage, so they cause no
            // notification in that mode.
            if (usingOdoTrip) {
                applyOdoTrip(value);
                notifyChanged();
            }
        }
    };

    /** 仪表里程有效则用仪表；否则 ODO 本程累加 */
    private void applyInstrumentMileage(double value) {
        // An accepted instrument value wins and ends odometer mode, which also removes the
        // persisted base. Otherwise the odometer is read synchronously and used instead.
        Double k = JourneyStatsValues.toMileageOrNull(value);
        if (k != null) {
            cachedMileageKm = k;
            clearOdoTrip();
            return;
        }
        applyOdoTrip(readTotalMileageRaw());
    }

    /**
     * An odometer value that isValidTotalMileage rejects, including the -1 from
     * readTotalMileageRaw, leaves the cache untouched. The first accepted reading becomes the base
     * and is written to file. Example: with no base, a reading of 12000 stores 12000 as the base;
     * a later 12035 is passed to toOdoTripOrNull together with that base.
     */
    private void applyOdoTrip(int odoKm) {
        if (!JourneyStatsValues.isValidTotalMileage(odoKm)) {
            return;
        }
        Integer base = odoTripBaseKm;
        if (base == null) {
            base = Integer.valueOf(odoKm);
            odoTripBaseKm = base;
            JourneyStatsSnapshotFile.writeOdoBase(base);
        }
        Double trip = JourneyStatsValues.toOdoTripOrNull(odoKm, base);
        if (trip != null) {
            cachedMileageKm = trip;
            // Odometer mode starts only once a trip value is accepted; a base can exist while the
            // mode is still off.
            usingOdoTrip = true;
        }
    }

    private void clearOdoTrip() {
        // Writes the file only when there is something to clear, so repeated valid instrument
        // readings do not rewrite it each time.
        if (usingOdoTrip || odoTripBaseKm != null) {
            usingOdoTrip = false;
            odoTripBaseKm = null;
            JourneyStatsSnapshotFile.writeOdoBase(null);
        }
    }

    /**
     * The instrument getter is called by name through reflection. If the instrument is missing,
     * throws, or its value is rejected, the odometer fallback is used, just as in the mileage
     * callback.
     */
    private void readMileageFromDevice() {
        Double raw = null;
        if (instrument != null) {
            try {
                raw = JourneyStatsValues.toMileageOrNull(
                        invokeInstrumentDouble(instrument, "getCurrentJourneyDriveMileage"));
            } catch (Throwable t) {
                LogHelper.logError(t, new StringBuilder("getCurrentJourneyDriveMileage: "), TAG);
            }
        }
        if (raw != null) {
            // applyInstrumentMileage converts the value again and clears odometer mode.
            applyInstrumentMileage(raw.doubleValue());
            return;
        }
        applyOdoTrip(readTotalMileageRaw());
    }

    /**
     * The drive-time getter is also resolved by name at runtime; failures are logged and the old
     * value is kept.
     */
    private void readTimeFromDevice() {
        if (instrument == null) {
            return;
        }
        try {
            Double t = JourneyStatsValues.toTimeHoursOrNull(
                    invokeInstrumentDouble(instrument, "getCurrentJourneyDriveTime"));
            if (t != null) {
                cachedTimeHours = t;
            }
        } catch (Throwable t) {
            LogHelper.logError(t, new StringBuilder("getCurrentJourneyDriveTime: "), TAG);
        }
    }

    /**
     * Statistic getters are called directly. This read and the five that follow share the pattern:
     * return if there is no device, store the value only if the converter accepts it, and log any
     * exception.
     */
    private void readFuelFromDevice() {
        if (statistic == null) {
            return;
        }
        try {
            Double v = JourneyStatsValues.toFuelPhmOrNull(statistic.getLastFuelConPHMValue());
            if (v != null) {
                cachedFuelPhm = v;
            }
        } catch (Throwable t) {
            LogHelper.logError(t, new StringBuilder("getLastFuelConPHMValue: "), TAG);
        }
    }

    private void readElecFromDevice() {
        if (statistic == null) {
            return;
        }
        try {
            Double v = JourneyStatsValues.toElecPhmOrNull(statistic.getLastElecConPHMValue());
            if (v != null) {
                cachedElecPhm = v;
            }
        } catch (Throwable t) {
            LogHelper.logError(t, new StringBuilder("getLastElecConPHMValue: "), TAG);
        }
    }

    private void readElecPercentFromDevice() {
        if (statistic == null) {
            return;
        }
        try {
            Integer p = JourneyStatsValues.toPercentIntOrNull(statistic.getElecPercentageValue());
            if (p != null) {
                cachedElecPercent = p;
            }
        } catch (Throwable t) {
            LogHelper.logError(t, new StringBuilder("getElecPercentageValue: "), TAG);
        }
    }

    private void readFuelPercentFromDevice() {
        if (statistic == null) {
            return;
        }
        try {
            Integer p = JourneyStatsValues.toPercentIntOrNull(statistic.getFuelPercentageValue());
            if (p != null) {
                cachedFuelPercent = p;
            }
        } catch (Throwable t) {
            LogHelper.logError(t, new StringBuilder("getFuelPercentageValue: "), TAG);
        }
    }

    private void readElecRangeFromDevice() {
        if (statistic == null) {
            return;
        }
        try {
            int raw = statistic.getElecDrivingRangeValue();
            Integer r = JourneyStatsValues.toRangeKmOrNull(raw);
            if (r != null) {
                cachedElecRangeKm = r;
            }
            // Logs the raw value next to the accepted one, which prints as null when rejected;
            // this is the only trace of a rejected range at poll time.
            Log.i(TAG, "getElecDrivingRangeValue raw=" + raw + " accepted=" + r);
        } catch (Throwable t) {
            LogHelper.logError(t, new StringBuilder("getElecDrivingRangeValue: "), TAG);
        }
    }

    private void readFuelRangeFromDevice() {
        if (statistic == null) {
            return;
        }
        try {
            int raw = statistic.getFuelDrivingRangeValue();
            Integer r = JourneyStatsValues.toRangeKmOrNull(raw);
            if (r != null) {
                cachedFuelRangeKm = r;
            }
            Log.i(TAG, "getFuelDrivingRangeValue raw=" + raw + " accepted=" + r);
        } catch (Throwable t) {
            LogHelper.logError(t, new StringBuilder("getFuelDrivingRangeValue: "), TAG);
        }
    }

    /**
     * The direction getter goes through reflection, so a missing method surfaces as
     * NoSuchMethodException and is logged here.
     */
    private void readDirectionFromDevice() {
        if (instrument == null) {
            return;
        }
        try {
            Integer d = JourneyStatsValues.toDirectionOrNull(invokeInstrumentInt(instrument, "getDirectionInfo"));
            if (d != null) {
                cachedDirection = d;
            }
        } catch (Throwable t) {
            LogHelper.logError(t, new StringBuilder("getDirectionInfo: "), TAG);
        }
    }

    /**
     * Resolves a public no-arg method by name on the runtime class. A null or non-Number result
     * becomes NaN for the converter to judge. Reflection exceptions, including
     * InvocationTargetException wrapping an SDK error, propagate to the caller, which logs them.
     */
    private static double invokeInstrumentDouble(BYDAutoInstrumentDevice dev, String method)
            throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        Object r = dev.getClass().getMethod(method).invoke(dev);
        if (r instanceof Number) {
            return ((Number) r).doubleValue();
        }
        return Double.NaN;
    }

    /**
     * A non-Number result maps to -1.
     */
    private static int invokeInstrumentInt(BYDAutoInstrumentDevice dev, String method)
            throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        Object r = dev.getClass().getMethod(method).invoke(dev);
        if (r instanceof Number) {
            return ((Number) r).intValue();
        }
        return -1;
    }

    /**
     * Returns -1 when the device is missing, the result is not a Number, or the call fails, so
     * callers get an int in every case.
     */
    private int readTotalMileageRaw() {
        if (statistic == null) {
            return -1;
        }
        try {
            Object r = statistic.getClass().getMethod("getTotalMileageValue").invoke(statistic);
            if (r instanceof Number) {
                return ((Number) r).intValue();
            }
        } catch (Throwable t) {
            LogHelper.logError(t, new StringBuilder("getTotalMileageValue: "), TAG);
        }
        return -1;
    }

    private void notifyChanged() {
        JSONObject json = buildJson();
        // An empty snapshot is never sent.
        if (json.length() <= 0) {
            return;
        }
        // Copied to a local so a concurrent setChangeListener cannot change it between the null
        // check and the call.
        ChangeListener l = changeListener;
        if (l == null) {
            return;
        }
        // Keeps a listener exception from propagating back into the SDK callback that triggered
        // it.
        try {
            l.onJourneyStatsChanged(json);
        } catch (Throwable t) {
            LogHelper.logError(t, new StringBuilder("changeListener: "), TAG);
        }
    }
}
