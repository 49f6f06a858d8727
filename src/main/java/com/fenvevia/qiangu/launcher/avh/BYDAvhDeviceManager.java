/*
 * Tracks the AVH state of the ADAS device from two sources: the listener callback and a 500 ms
 * poll on its own HandlerThread. Both go through dispatch, which drops unknown values, suppresses
 * repeats against cachedState, then calls the StateListener. Each reading merges the direct
 * getAVHState value with a feature value fetched by reflection, and the reflected lookups are
 * cached once they succeed. The constructor registers the listener, seeds the cache and starts
 * polling. release stops the thread and unregisters.
 */
package com.fenvevia.qiangu.launcher.avh;

import android.content.Context;
import android.hardware.bydauto.adas.AbsBYDAutoADASListener;
import android.hardware.bydauto.adas.BYDAutoADASDevice;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import java.lang.reflect.Method;

import app.util.LauncherUtils;

/**
 * BYD 自动驻车（AVH）监控：ADAS onAVHStateChanged 回调 + 500ms 轮询兜底。
 *
 * <p>状态读数合并两路：{@code getAVHState()} 与经反射读取的特征值
 * {@code get(1038, ADAS_AVH_STATE)}。监听优先按特征 id 注册
 * （{@code registerListener(listener, int[])}），失败再用全量 {@code registerListener(listener)}。
 */
public final class BYDAvhDeviceManager extends AbsBYDAutoADASListener {

    /**
     * Passed as the first argument to the reflected get(int, int) call.
     */
    private static final int DEVICE_TYPE_ADAS_AVH = 1038;
    private static final String FEATURE_AVH_STATE = "ADAS_AVH_STATE";
    private static final long POLL_MS = 500L;
    private static final String TAG = "BYDAvhDeviceMgr";

    private BYDAutoADASDevice device;
    /**
     * Stays "none" when both registration attempts fail.
     */
    private volatile String registerMode = "none";
    private boolean listenerRegistered;
    /**
     * -1 means no known state yet. Any first known reading therefore differs from it and is
     * dispatched.
     */
    private volatile int cachedState = -1;
    private volatile StateListener stateListener;
    /**
     * Guards the compare-and-set of cachedState, so a callback and a poll that report the same
     * change cannot both notify.
     */
    private final Object dispatchLock = new Object();
    private Method featureGetMethod;
    private Integer featureIdAvhState;
    private Handler pollHandler;
    private HandlerThread pollThread;

    /** 轮询：读到已知且与缓存不同的状态时分发（fromCallback=false），然后按 POLL_MS 重新排期。 */
    private final Runnable pollRunnable = new Runnable() {
        @Override
        public void run() {
            // pollHandler is reread on each pass, so once stopPoll has nulled it the runnable
            // neither reads nor reposts.
            final Handler handler = pollHandler;
            if (device != null && handler != null) {
                try {
                    final int state = readAvhState();
                    // This unsynchronized check is only a cheap filter. dispatch repeats the
                    // comparison under the lock.
                    if (AvhValues.isKnownState(state) && state != cachedState) {
                        Log.i(TAG, "poll state=" + state);
                        dispatch(state, false);
                    }
                } catch (Throwable e) {
                    // Throwable is caught so a failed read still reaches the repost below and
                    // polling keeps running.
                    Log.w(TAG, "poll", e);
                }
                final Handler next = pollHandler;
                if (next != null) {
                    next.postDelayed(this, POLL_MS);
                }
            }
        }
    };

    public BYDAvhDeviceManager(Context context) {
        try {
            device = BYDAutoADASDevice.getInstance(context);
            if (device == null) {
                return;
            }
            registerAll(device);
            if (!listenerRegistered) {
                Log.w(TAG, "AVH listener 没挂上，只能等主动读");
            }
            // Seeds the cache without notifying, so the listener hears only of changes after
            // construction. If this read returns -1, the first known reading is dispatched.
            cachedState = readAvhState();
            startPoll();
        } catch (Throwable e) {
            // device is reset to null, so a failure after getInstance (for example in registerAll
            // or startPoll) still makes isAvailable false and getInitError non-null.
            device = null;
            Log.e(TAG, "init", e);
        }
    }

    /** 丢弃未知状态；与缓存相同不重复分发；真变化记缓存并向上层通知。 */
    private void dispatch(int state, boolean fromCallback) {
        if (!AvhValues.isKnownState(state)) {
            Log.w(TAG, "drop unknown state=" + state);
            return;
        }
        // The listener runs while the lock is held, so a slow listener delays the other source's
        // dispatch.
        synchronized (dispatchLock) {
            if (state == cachedState) {
                return;
            }
            cachedState = state;
            final StateListener l = stateListener;
            if (l != null) {
                l.onAvhStateChanged(state, fromCallback);
            }
        }
    }

    /** ADAS 状态回调（fromCallback=true），经 {@link #dispatch} 去重后分发。 */
    @Override
    public void onAVHStateChanged(int state) {
        LauncherUtils.logInfoIndexed("onAVHStateChanged state=", state, TAG);
        dispatch(state, true);
    }

    private int readAvhState() {
        return readAvhSnapshot().state;
    }

    public int getAvhState() {
        final int s = readAvhState();
        // A negative reading (-1 when nothing could be read) leaves the cache unchanged. Any
        // non-negative value is stored without notifying.
        if (s >= 0) {
            cachedState = s;
        }
        return s;
    }

    public int peekCachedState() {
        return cachedState;
    }

    /** 只读快照：合并后的 AVH 状态 + 两路原值（读不到为 -1）。 */
    public AvhSnapshot readAvhSnapshot() {
        final BYDAutoADASDevice dev = device;
        if (dev == null) {
            return new AvhSnapshot(-1, -1, -1);
        }
        int high = -1;
        // Each source falls back to -1 on its own, so if one path is missing the other still
        // yields a merged state.
        try { high = dev.getAVHState(); } catch (Throwable ignored) { }
        int feature = -1;
        final Integer f = readFeatureState(dev);
        if (f != null) {
            feature = f;
        }
        return new AvhSnapshot(mergeState(high, feature), high, feature);
    }

    /** 合并状态 + 两路原值。 */
    public static final class AvhSnapshot {
        final int state;
        final int high;
        final int feature;

        public AvhSnapshot(int state, int high, int feature) {
            this.state = state;
            this.high = high;
            this.feature = feature;
        }
    }

    public static BYDAutoADASDevice deviceOf(BYDAvhDeviceManager self) {
        return self.device;
    }

    /** 读当前 AVH 状态，不改缓存。 */
    public static int readStateOf(BYDAvhDeviceManager self) {
        return self.readAvhState();
    }

    public static int cachedStateOf(BYDAvhDeviceManager self) {
        return self.cachedState;
    }

    public static Handler pollHandlerOf(BYDAvhDeviceManager self) {
        return self.pollHandler;
    }

    /** 以 fromCallback=false 经 {@link #dispatch} 分发。 */
    public static void dispatchPolled(BYDAvhDeviceManager self, int state) {
        self.dispatch(state, false);
    }

    /** 当前生效的 registerListener 通道：feature=按特征 id / full=全量 / none=未注册。 */
    public String getRegisterMode() {
        return registerMode;
    }

    /** registerListener 是否成功。 */
    public boolean isListenerRegistered() {
        return listenerRegistered;
    }

    /** 初始化失败原因：设备为 null 时返回说明文本，否则返回 {@code null}。 */
    public String getInitError() {
        return (device == null) ? "ADAS getInstance null/fail" : null;
    }

    /** AVH 状态变化通知。 */
    public interface StateListener {
        /** onAVHStateChanged 或轮询发现状态变化时回调。 */
        void onAvhStateChanged(int newState, boolean fromCallback);
    }

    public boolean isAvailable() {
        return device != null;
    }

    /**
     * 注册状态监听器（onAvhStateChanged / 轮询发现变化时回调）。
     *
     * @param listener 监听器（可为 null）
     */
    public void setStateListener(StateListener listener) {
        this.stateListener = listener;
    }

    public void release() {
        // Cleared first, so any dispatch from here on finds no listener while teardown proceeds.
        stateListener = null;
        stopPoll();
        final BYDAutoADASDevice dev = device;
        // Unregisters only if registration succeeded. After that, the device and the cached
        // reflection results are cleared, so isAvailable turns false.
        if (dev != null && listenerRegistered) {
            try {
                dev.unregisterListener(this);
            } catch (Throwable ignored) {
                // 释放期静默
            }
        }
        device = null;
        featureGetMethod = null;
        featureIdAvhState = null;
    }

    /**
     * 先尝试按特征 id 注册监听（反射查找 {@code registerListener(listener, int[])}），
     * 不可用或失败时退回全量 {@code registerListener(listener)}。
     */
    private void registerAll(BYDAutoADASDevice device) {
        // With no resolvable feature id, registration goes straight to the full listener.
        final Integer featureId = resolveFeatureId();
        if (featureId != null) {
            try {
                final Method register = findRegisterWithFeatures(device.getClass());
                if (register != null) {
                    // The feature-specific overload receives a one-element array holding the
                    // resolved id.
                    register.invoke(device, this, new int[]{featureId});
                    listenerRegistered = true;
                    registerMode = "feature";
                    Log.i(TAG, "registerListener feature ok fid=" + featureId);
                    return;
                }
            } catch (Throwable e) {
                Log.w(TAG, "registerListener feature failed", e);
            }
        }
        try {
            device.registerListener(this);
            listenerRegistered = true;
            registerMode = "full";
            Log.i(TAG, "registerListener ok");
        } catch (Throwable e) {
            Log.e(TAG, "registerListener failed", e);
        }
    }

    /** 沿类层级查找第二个参数为 int[] 的双参 registerListener。 */
    private static Method findRegisterWithFeatures(Class<?> type) {
        // Walks up through superclasses, so an overload declared on a parent class is also found.
        // The first match wins and is made accessible for invoke.
        for (; type != null; type = type.getSuperclass()) {
            for (Method method : type.getDeclaredMethods()) {
                if ("registerListener".equals(method.getName())) {
                    final Class<?>[] params = method.getParameterTypes();
                    if (params.length == 2 && params[1].isArray()
                            && params[1].getComponentType() == int.class) {
                        method.setAccessible(true);
                        return method;
                    }
                }
            }
        }
        return null;
    }

    /** 反射读取 BYDAutoFeatureIds.ADAS_AVH_STATE，成功后缓存。 */
    private Integer resolveFeatureId() {
        final Integer cached = featureIdAvhState;
        if (cached != null) {
            return cached;
        }
        try {
            // The assignment caches the id only on success. A failure returns null without
            // caching, so the lookup is tried again on every read.
            return featureIdAvhState = Class.forName("android.hardware.bydauto.BYDAutoFeatureIds")
                    .getField(FEATURE_AVH_STATE).getInt(null);
        } catch (Throwable e) {
            return null;
        }
    }

    /** 沿类层级查找 {@code get(int, int)}，成功后缓存。 */
    private Method resolveGetMethod(BYDAutoADASDevice device) {
        final Method cached = featureGetMethod;
        if (cached != null) {
            return cached;
        }
        // A missing get method is not remembered as absent, so the search runs again on each read.
        for (Class<?> type = device.getClass(); type != null; type = type.getSuperclass()) {
            for (Method method : type.getDeclaredMethods()) {
                if ("get".equals(method.getName())) {
                    final Class<?>[] params = method.getParameterTypes();
                    if (params.length == 2 && params[0] == int.class && params[1] == int.class) {
                        method.setAccessible(true);
                        featureGetMethod = method;
                        return method;
                    }
                }
            }
        }
        return null;
    }

    private synchronized void startPoll() {
        // Any earlier poll is stopped first, so a repeated start never leaves two threads posting
        // the same runnable.
        stopPollLocked();
        pollThread = new HandlerThread("avh-poll");
        pollThread.start();
        pollHandler = new Handler(pollThread.getLooper());
        // The first poll runs one interval after start, because the constructor has just seeded
        // the cache.
        pollHandler.postDelayed(pollRunnable, POLL_MS);
        Log.i(TAG, "poll started");
    }

    private synchronized void stopPoll() {
        stopPollLocked();
    }

    /**
     * Callers hold the instance lock through the synchronized startPoll or stopPoll.
     */
    private void stopPollLocked() {
        final Handler handler = pollHandler;
        if (handler != null) {
            handler.removeCallbacks(pollRunnable);
            pollHandler = null;
        }
        final HandlerThread thread = pollThread;
        if (thread != null) {
            thread.quitSafely();
            pollThread = null;
        }
    }

    /**
     * 合并两路：任一为激活(2)→2；否则特征值已知取特征值，再看 getAVHState；都未知→-1。
     */
    private static int mergeState(int high, int feature) {
        // Active from either source wins. Otherwise a known feature value beats high. Examples:
        // high 0 with feature 2 gives 2; high 1 with feature 0 gives 0; high 1 with feature -1
        // gives 1; high 7 with feature 9 gives -1.
        if (high == AvhValues.STATE_ACTIVE || feature == AvhValues.STATE_ACTIVE) {
            return AvhValues.STATE_ACTIVE;
        }
        if (AvhValues.isKnownState(feature)) {
            return feature;
        }
        if (AvhValues.isKnownState(high)) {
            return high;
        }
        return -1;
    }

    /** 特征值 get(1038, ADAS_AVH_STATE)；任何失败返回 null。 */
    private Integer readFeatureState(BYDAutoADASDevice device) {
        try {
            final Integer featureId = resolveFeatureId();
            final Method getMethod = resolveGetMethod(device);
            if (featureId != null && getMethod != null) {
                // The value is accepted only as a boxed Integer. Any other return type, or a
                // thrown error, yields null.
                final Object value = getMethod.invoke(device, DEVICE_TYPE_ADAS_AVH, featureId);
                if (value instanceof Integer) {
                    return (Integer) value;
                }
            }
        } catch (Throwable ignored) { }
        return null;
    }
}
