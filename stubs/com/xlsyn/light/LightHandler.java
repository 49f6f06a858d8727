/*
 * Stand-in for the native traffic-light SDK (com.xlsyn.light), for running the project's code
 * under Robolectric. Only the members the project calls; it has no data service behind it.
 */
package com.xlsyn.light;

import com.xlsyn.light.bean.LightInfoResult;

/**
 * Entry point of the SDK. Once initialised it takes position updates and answers light queries;
 * with no data service behind it every answer is "no data" (status 0, no crossings). Before
 * {@link #nativeInit} and after {@link #nativeDestroy} a query answers null.
 */
public final class LightHandler {

    private static final LightHandler INSTANCE = new LightHandler();

    private boolean initialized;

    private LightHandler() {
    }

    public static LightHandler getInstance() {
        return INSTANCE;
    }

    /** Starts the SDK for an app key and device id; false without an app key. */
    public synchronized boolean nativeInit(String appKey, long deviceId, int mode, int intervalMs,
            String extra) {
        initialized = appKey != null && !appKey.isEmpty();
        return initialized;
    }

    public synchronized void nativeDestroy() {
        initialized = false;
    }

    /** The lights ahead, or null while the SDK is not initialised. */
    public synchronized LightInfoResult nativeGetLightInfo() {
        if (!initialized) {
            return null;
        }
        return new LightInfoResult();
    }

    /**
     * Position fix: time in ms, longitude and latitude in degrees × 1e7, heading in degrees,
     * speed in km/h, accuracy and altitude in metres. With no data service behind the stand-in
     * there is nothing to match the fix against.
     */
    public void nativeUpdateGeoPos(long time, int lng, int lat, int angle, int speedKmh,
            int accuracy, int altitude) {
    }
}
