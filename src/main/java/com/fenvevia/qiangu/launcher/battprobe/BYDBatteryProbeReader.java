/*
 * Reads the power battery's state of charge and health, the highest and lowest cell voltages, the
 * pack temperatures and the 12V battery, and returns them as JSON. Each value comes from
 * autoservice reads through AutoserviceFidReader, with the statistic SDK as the fallback. One
 * shared instance owns a BYDAutoStatisticDevice and a listener that keeps the last valid SDK SoC
 * in cachedSdkSoc. Each readXxxPart builds its own JSON with a "sources" string, and mergePart
 * copies those keys into one result and joins the sources with ';'. SDK cell voltages and
 * temperatures are fetched by reflection: a feature id is looked up by constant name and passed to
 * a cached get(int, int) method.
 */
package com.fenvevia.qiangu.launcher.battprobe;

import android.content.Context;
import android.hardware.bydauto.statistic.AbsBYDAutoStatisticListener;
import android.hardware.bydauto.statistic.BYDAutoStatisticDevice;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 电池探针：
 * <ul>
 *   <li><b>动力电池 SoC / 健康度</b>：autoservice(1014) → SDK</li>
 *   <li><b>电芯最高 / 最低</b>：autoservice(1014) → SDK 反射</li>
 *   <li><b>温度</b>：autoservice(1014)，两项均无效时改用 SDK 反射</li>
 *   <li><b>12V 小电池</b>：autoservice(1001) → KeyBatteryLevel</li>
 * </ul>
 */
public final class BYDBatteryProbeReader {

    private static final String TAG = "BattProbeReader";
    /**
     * readSdkCellVolt and featureTemp treat a raw feature result equal to INVALID or ERR as no
     * reading.
     */
    private static final int INVALID = 0xFFFF;
    private static final int ERR = -10011;
    /**
     * Used both as the device id for the autoservice reads and as the first argument of the
     * reflective get call.
     */
    private static final int DEVICE_STAT = 1014;

    /**
     * Volatile, so the lock-free fast path in getOrCreate sees a fully constructed instance.
     */
    private static volatile BYDBatteryProbeReader sInstance;

    /**
     * Uses double-checked locking. The fast path reads the field once into a local without
     * locking, and the synchronized re-check means only one instance is built when threads race.
     * ctx is used only when the instance is created; later calls get the existing instance
     * whatever context they pass.
     */
    public static BYDBatteryProbeReader getOrCreate(Context ctx) {
        BYDBatteryProbeReader local = sInstance;
        if (local != null) return local;
        synchronized (BYDBatteryProbeReader.class) {
            if (sInstance == null) {
                sInstance = new BYDBatteryProbeReader(ctx);
            }
            return sInstance;
        }
    }

    /**
     * Clears the field under the same lock as getOrCreate, so the next getOrCreate builds a new
     * instance. Code still holding the old reference can keep reading from it, but its listener is
     * removed, so its SoC cache then changes only through direct reads.
     */
    public static void releaseSingleton() {
        synchronized (BYDBatteryProbeReader.class) {
            BYDBatteryProbeReader inst = sInstance;
            sInstance = null;
            if (inst != null) {
                inst.release();
            }
        }
    }

    /**
     * Null when the device could not be obtained. Every SDK path checks it first and otherwise
     * relies on the autoservice values alone.
     */
    private final BYDAutoStatisticDevice statistic;
    /**
     * True only when registerListener returned without throwing; release unregisters only in that
     * case.
     */
    private final boolean listenerRegistered;
    /**
     * Holds the message when getInstance threw or returned null. It stays null if the device was
     * obtained, even when listener registration failed.
     */
    private final String initError;
    /**
     * Found on the first featureRaw call. If no matching method exists it stays null, and the
     * search runs again on the next call.
     */
    private volatile Method cachedGetMethod;
    /**
     * The last valid SoC seen by the constructor, the listener callback or readSocPart.
     * readSocPart uses it when the current SDK read fails or is out of range.
     */
    private volatile Double cachedSdkSoc;

    private final AbsBYDAutoStatisticListener statisticListener = new AbsBYDAutoStatisticListener() {
        @Override
        public void onElecPercentageChanged(double percentage) {
            // Only valid percentages overwrite the cache, so an out-of-range callback keeps the
            // previous value.
            if (isValidSoc(percentage)) {
                cachedSdkSoc = percentage;
            }
        }

        @Override
        public void onKeyBatteryLevelChanged(int level) {
        }
    };

    /**
     * Construction never throws. A throwing getInstance leaves statistic null and sets initError,
     * and a null result sets initError. A failing registerListener is only logged and leaves
     * listenerRegistered false.
     */
    private BYDBatteryProbeReader(Context ctx) {
        BYDAutoStatisticDevice inst = null;
        boolean registered = false;
        String err = null;
        try {
            inst = BYDAutoStatisticDevice.getInstance(ctx);
            if (inst == null) {
                err = "Statistic getInstance 返回 null";
            } else {
                try {
                    // statisticListener is a field initializer, so it already exists when the
                    // constructor body runs.
                    inst.registerListener(statisticListener);
                    registered = true;
                } catch (Throwable t) {
                    android.util.Log.w(TAG, "registerListener 失败: " + t.getMessage());
                }
            }
        } catch (Throwable t) {
            err = t.getClass().getSimpleName() + ": " + t.getMessage();
            android.util.Log.e(TAG, "Statistic 初始化失败", t);
        }
        // The finals are assigned once, after the try, so each gets exactly one assignment on
        // every path.
        statistic = inst;
        initError = err;
        listenerRegistered = registered;
        // Seeds cachedSdkSoc with one direct read, so the SoC fallback has a value before any
        // listener callback arrives.
        if (statistic != null) {
            try {
                double p = statistic.getElecPercentageValue();
                if (isValidSoc(p)) {
                    cachedSdkSoc = p;
                }
            } catch (Throwable ignored) {
            }
        }
    }

    public boolean isReady() {
        return true;
    }

    public String getInitError() {
        return initError;
    }

    public boolean isListenerRegistered() {
        return listenerRegistered;
    }

    /**
     * Reads the four parts in a fixed order; a later part would overwrite an earlier key of the
     * same name. Any throwable stops the remaining parts. The result then keeps the keys merged so
     * far and an error logZh, but has no "sources".
     */
    public JSONObject readSnapshot() {
        JSONObject json = new JSONObject();
        StringBuilder src = new StringBuilder();
        try {
            mergePart(json, src, readSocPart());
            mergePart(json, src, readCellPart());
            mergePart(json, src, readTempPart());
            mergePart(json, src, readV12Part());
            json.put("sources", src.toString());
            // Must run after "sources" is put, because formatLogZh prints that key.
            json.put("logZh", formatLogZh(json));
        } catch (Throwable t) {
            android.util.Log.e(TAG, "readSnapshot", t);
            try {
                json.put("logZh", "电池探针读取失败: " + t.getMessage());
            } catch (Exception ignored) {
            }
        }
        return json;
    }

    /**
     * 按需读取单项电池数据；未知分项抛出 IllegalArgumentException。
     *
     * @param part 动力电池 | 电芯分项 | 温度 | 小电池 之一: soc | cell | temp | v12
     */
    public JSONObject readPart(String part) {
        // Puts "part" first; mergePart strips that key from the part JSON, so the caller's value
        // stays. For example, "temp" may give
        // {"part":"temp","maxTempC":35,"minTempC":28,"avgTempC":31,"sources":"温度=autoservice",...}.
        JSONObject json = new JSONObject();
        StringBuilder src = new StringBuilder();
        try {
            json.put("part", part);
            JSONObject partJson;
            if (BatteryProbeIpc.PART_SOC.equals(part)) {
                partJson = readSocPart();
            } else if (BatteryProbeIpc.PART_CELL.equals(part)) {
                partJson = readCellPart();
            } else if (BatteryProbeIpc.PART_TEMP.equals(part)) {
                partJson = readTempPart();
            } else if (BatteryProbeIpc.PART_V12.equals(part)) {
                partJson = readV12Part();
            } else {
                throw new IllegalArgumentException("未知分项: " + part);
            }
            mergePart(json, src, partJson);
            json.put("sources", src.toString());
            json.put("logZh", formatPartLogZh(part, json));
        } catch (IllegalArgumentException e) {
            throw e;
        } catch (Throwable t) {
            android.util.Log.e(TAG, "readPart " + part, t);
            try {
                json.put("logZh", "电池分项读取失败: " + t.getMessage());
            } catch (Exception ignored) {
            }
        }
        return json;
    }

    /**
     * Mutates the given part. "sources" is taken out before copying, so it is appended to src
     * instead of overwriting the combined value. "part" and logZh are removed so a part cannot
     * overwrite the caller's own keys. For example, "SoC=autoservice;健康度=autoservice" followed by
     * "电芯=autoservice" gives "SoC=autoservice;健康度=autoservice;电芯=autoservice".
     */
    private static void mergePart(JSONObject json, StringBuilder src, JSONObject part) throws JSONException {
        if (part == null) return;
        String s = part.optString("sources", "");
        part.remove("sources");
        part.remove(BatteryProbeIpc.KEY_PART);
        part.remove(BatteryProbeIpc.KEY_LOG_ZH);
        Iterator<String> it = part.keys();
        while (it.hasNext()) {
            String k = it.next();
            json.put(k, part.get(k));
        }
        if (!s.isEmpty()) {
            appendSrc(src, s);
        }
    }

    /** 动力电池：SoC + SoH */
    private JSONObject readSocPart() throws JSONException {
        // An autoservice SoC wins over the SDK value. The SDK value is read fresh on each call and
        // refreshes the cache when valid. If neither source gives a value, socPercent is left out.
        // SoH comes only from autoservice; when it gives no percent but has a detail, the detail
        // goes into sources.
        JSONObject part = new JSONObject();
        Float autoSoc = AutoserviceFidReader.readFloatPercent(DEVICE_STAT, 1246777400);
        Double sdkSoc = null;
        if (statistic != null) {
            try {
                double p = statistic.getElecPercentageValue();
                if (isValidSoc(p)) {
                    sdkSoc = p;
                    cachedSdkSoc = p;
                }
            } catch (Throwable ignored) {
            }
        }
        // Falls back to the last valid value, which may be stale.
        if (sdkSoc == null && cachedSdkSoc != null) {
            sdkSoc = cachedSdkSoc;
        }
        StringBuilder src = new StringBuilder();
        if (autoSoc != null) {
            part.put(BatteryProbeIpc.KEY_SOC_PERCENT, round1(autoSoc));
            appendSrc(src, "SoC=autoservice");
        } else if (sdkSoc != null) {
            part.put(BatteryProbeIpc.KEY_SOC_PERCENT, round1(sdkSoc));
            appendSrc(src, "SoC=SDK");
        }
        AutoserviceFidReader.SohRead sohRead =
                AutoserviceFidReader.readSohPercent(DEVICE_STAT, 1145045032);
        if (sohRead.percent != null) {
            part.put(BatteryProbeIpc.KEY_SOH_PERCENT, round1(sohRead.percent));
            appendSrc(src, "健康度=autoservice");
        } else if (sohRead.detail != null && !sohRead.detail.isEmpty()) {
            appendSrc(src, "健康度未用 " + sohRead.detail);
        }
        if (src.length() > 0) {
            part.put(BatteryProbeIpc.KEY_SOURCES, src.toString());
        }
        return part;
    }

    /** 电芯最低 / 最高电压：优先 autoservice，再尝试 SDK 反射 */
    @SuppressWarnings("deprecation")
    private JSONObject readCellPart() throws JSONException {
        // Max and min each fall back to SDK reflection on their own. mainSrc is "autoservice" when
        // no SDK value was used, and "SDK反射" when both autoservice reads failed. It is "混合" when
        // one side came from each source.
        JSONObject part = new JSONObject();
        Double autoMax = AutoserviceFidReader.readScaledMilli(DEVICE_STAT, 1147142192);
        Double autoMin = AutoserviceFidReader.readScaledMilli(DEVICE_STAT, 1147142160);
        Double vmax = autoMax;
        Double vmin = autoMin;
        boolean fromSdkMax = false;
        boolean fromSdkMin = false;
        if (vmax == null) {
            vmax = readSdkCellVolt(true);
            fromSdkMax = vmax != null;
        }
        if (vmin == null) {
            vmin = readSdkCellVolt(false);
            fromSdkMin = vmin != null;
        }

        String mainSrc;
        if (!fromSdkMax && !fromSdkMin) {
            mainSrc = "autoservice";
        } else if (autoMax == null && autoMin == null) {
            mainSrc = "SDK反射";
        } else {
            mainSrc = "混合";
        }

        if (vmax != null) {
            part.put(BatteryProbeIpc.KEY_CELL_MAX_V, round3(vmax));
        }
        if (vmin != null) {
            part.put(BatteryProbeIpc.KEY_CELL_MIN_V, round3(vmin));
        }
        if (vmax != null && vmin != null) {
            // The delta is kept only when it is strictly between 0.0005 and 0.8 V. For example,
            // 3.412 and 3.398 give 0.014, which is kept, while two equal readings leave the key
            // out.
            double delta = Math.abs(vmax - vmin);
            if (delta > 0.0005 && delta < 0.8) {
                part.put(BatteryProbeIpc.KEY_CELL_DELTA_V, round3(delta));
            }
            // sources is written only when at least one voltage exists; a single voltage is marked
            // "(不全)".
            part.put(BatteryProbeIpc.KEY_SOURCES, "电芯=" + mainSrc);
        } else if (vmax != null || vmin != null) {
            part.put(BatteryProbeIpc.KEY_SOURCES, "电芯=" + mainSrc + "(不全)");
        }
        return part;
    }

    /**
     * Scales the raw code by 0.001, so 3412 gives 3.412. Sentinel codes and results outside
     * 1.5–5.0 return null, so the caller records no value.
     */
    private Double readSdkCellVolt(boolean max) {
        if (statistic == null) return null;
        String feat = max ? "STATISTIC_HIGHEST_BATTERY_VOLTAGE" : "STATISTIC_LOWEST_BATTERY_VOLTAGE";
        Integer code = featureRaw(feat);
        if (code == null || code == INVALID || code == ERR) return null;
        double v = code * 0.001;
        if (v < 1.5 || v > 5.0) return null;
        return v;
    }

    /** 温度：优先 autoservice 最高/最低温度；两项均无效时改用 SDK 反射 */
    private JSONObject readTempPart() throws JSONException {
        // Switches to SDK reflection only when both autoservice readings are invalid; one valid
        // autoservice value keeps the autoservice source. If the SDK also gives nothing, both
        // values are cleared.
        JSONObject part = new JSONObject();
        Integer t = AutoserviceFidReader.readTempCOfs40(DEVICE_STAT, 1148190752);
        Integer tMin = AutoserviceFidReader.readTempCOfs40(DEVICE_STAT, 1148190736);
        String src = "autoservice";
        if (!isValidTemp(t) && !isValidTemp(tMin)) {
            Integer[] sdk = readSdkTemps();
            if (sdk != null) {
                t = sdk[0];
                tMin = sdk[1];
                Integer avg = sdk[2];
                if (isValidTemp(avg)) {
                    part.put(BatteryProbeIpc.KEY_AVG_TEMP_C, avg);
                }
                src = "SDK反射";
            } else {
                t = null;
                tMin = null;
            }
        }
        if (isValidTemp(t)) {
            part.put(BatteryProbeIpc.KEY_MAX_TEMP_C, t);
        }
        if (isValidTemp(tMin)) {
            part.put(BatteryProbeIpc.KEY_MIN_TEMP_C, tMin);
        }
        // The fallback average is the integer mean, truncated toward zero: 35 and 28 give 31. It
        // is used only when both bounds are valid and the SDK set no average.
        if (isValidTemp(t) && isValidTemp(tMin) && !part.has(BatteryProbeIpc.KEY_AVG_TEMP_C)) {
            part.put(BatteryProbeIpc.KEY_AVG_TEMP_C, (t + tMin) / 2);
        }
        if (part.has(BatteryProbeIpc.KEY_AVG_TEMP_C) || part.has(BatteryProbeIpc.KEY_MAX_TEMP_C)
                || part.has(BatteryProbeIpc.KEY_MIN_TEMP_C)) {
            part.put(BatteryProbeIpc.KEY_SOURCES, "温度=" + src);
        }
        return part;
    }

    /**
     * 小电池电压：autoservice(1001) 读数在 8~16.5V 内时使用；
     * 否则仅记录 KeyBatteryLevel 状态，不当作电压。
     */
    private JSONObject readV12Part() throws JSONException {
        // An autoservice voltage is accepted only within 8–16.5 inclusive; it is rounded to two
        // decimals and the method returns early. Otherwise it records the SDK key-battery level as
        // an integer, not a voltage. If that read throws, the part is returned empty with no
        // sources.
        JSONObject part = new JSONObject();
        Float v12 = AutoserviceFidReader.readFloatVolt(1001, 1128267816);
        if (v12 != null && v12 >= 8f && v12 <= 16.5f) {
            part.put(BatteryProbeIpc.KEY_VOLTAGE_12V, round2(v12));
            part.put(BatteryProbeIpc.KEY_SOURCES, "12V=autoservice");
            return part;
        }
        if (statistic != null) {
            try {
                int level = statistic.getKeyBatteryLevel();
                part.put(BatteryProbeIpc.KEY_KEY_BATTERY_LEVEL, level);
                part.put(BatteryProbeIpc.KEY_SOURCES, "12V=仅状态(无精确伏特)");
            } catch (Throwable ignored) {
            }
        }
        return part;
    }

    /**
     * The array order {max, min, avg} is what readTempPart indexes. It returns null only when all
     * three are missing; single null entries are filtered later by isValidTemp.
     */
    private Integer[] readSdkTemps() {
        if (statistic == null) return null;
        Integer tAvg = featureTemp("STATISTIC_AVERAGE_BATTERY_TEMP");
        Integer tMax = featureTemp("STATISTIC_HIGHEST_BATTERY_TEMP");
        Integer tMin = featureTemp("STATISTIC_LOWEST_BATTERY_TEMP");
        if (tAvg == null && tMax == null && tMin == null) {
            return null;
        }
        return new Integer[]{tMax, tMin, tAvg};
    }

    /**
     * Subtracts 40 from the raw value, so raw 75 gives 35. Sentinels return null before the
     * subtraction.
     */
    private Integer featureTemp(String constName) {
        Integer raw = featureRaw(constName);
        if (raw == null || raw == INVALID || raw == ERR) return null;
        return raw - 40;
    }

    /**
     * Resolves the feature id from BYDAutoFeatureIds by name on every call, then invokes
     * get(DEVICE_STAT, id) on statistic. A non-Integer result or any throwable (missing class,
     * field or method, or a failed invoke) yields null, and throwables are logged. Both callers
     * check statistic for null first, which the getClass call here needs.
     */
    private Integer featureRaw(String constName) {
        try {
            Class<?> ids = Class.forName("android.hardware.bydauto.BYDAutoFeatureIds");
            int featureId = ids.getField(constName).getInt(null);
            Method m = cachedGetMethod;
            if (m == null) {
                m = findGetMethod(statistic.getClass());
                cachedGetMethod = m;
            }
            if (m == null) return null;
            Object r = m.invoke(statistic, DEVICE_STAT, featureId);
            if (r instanceof Integer) return (Integer) r;
        } catch (Throwable t) {
            android.util.Log.w(TAG, "feature " + constName + ": " + t.getMessage());
        }
        return null;
    }

    /**
     * Walks from the runtime class up through its superclasses and returns the first declared
     * method named get with exactly two int parameters, whatever its return type or visibility. It
     * makes that method accessible. getDeclaredMethods has no specified order, so with several
     * matches in one class the choice is not fixed.
     */
    private static Method findGetMethod(Class<?> start) {
        for (Class<?> c = start; c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (!"get".equals(m.getName())) continue;
                Class<?>[] p = m.getParameterTypes();
                if (p.length == 2 && p[0] == int.class && p[1] == int.class) {
                    m.setAccessible(true);
                    return m;
                }
            }
        }
        return null;
    }

    private static boolean isValidSoc(double p) {
        // Accepts 0 to 100.5 inclusive; NaN fails.
        return !Double.isNaN(p) && p >= 0 && p <= 100.5;
    }

    private static boolean isValidTemp(Integer t) {
        // Accepts -40 to 90 inclusive; null is invalid.
        return t != null && t >= -40 && t <= 90;
    }

    private static double round1(double x) {
        // Rounds half up through Math.round: 57.25 becomes 572.5, then 573, then 57.3.
        return Math.round(x * 10.0) / 10.0;
    }

    private static double round2(double x) {
        return Math.round(x * 100.0) / 100.0;
    }

    private static double round3(double x) {
        return Math.round(x * 1000.0) / 1000.0;
    }

    private static void appendSrc(StringBuilder sb, String s) {
        // Adds ';' only between entries, so there is no leading separator.
        if (sb.length() > 0) sb.append(';');
        sb.append(s);
    }

    /**
     * Missing fields print "--". Temperature appears only when an average exists, and the
     * "min~max" range is added only when both bounds exist. Percentages print through Double's
     * toString, for example 57.3%. An empty sources value prints "来源=无".
     */
    public static String formatLogZh(JSONObject d) {
        String soc = d.has(BatteryProbeIpc.KEY_SOC_PERCENT) ? d.optDouble(BatteryProbeIpc.KEY_SOC_PERCENT) + "%" : "--";
        String soh = d.has(BatteryProbeIpc.KEY_SOH_PERCENT) ? d.optDouble(BatteryProbeIpc.KEY_SOH_PERCENT) + "%" : "--";
        String vMax = d.has(BatteryProbeIpc.KEY_CELL_MAX_V)
                ? String.format(Locale.US, "%.3fV", d.optDouble(BatteryProbeIpc.KEY_CELL_MAX_V)) : "--";
        String vMin = d.has(BatteryProbeIpc.KEY_CELL_MIN_V)
                ? String.format(Locale.US, "%.3fV", d.optDouble(BatteryProbeIpc.KEY_CELL_MIN_V)) : "--";
        String vDiff = d.has(BatteryProbeIpc.KEY_CELL_DELTA_V)
                ? String.format(Locale.US, "%.3fV", d.optDouble(BatteryProbeIpc.KEY_CELL_DELTA_V)) : "--";
        String temp = "--";
        if (d.has(BatteryProbeIpc.KEY_AVG_TEMP_C)) {
            temp = d.optInt(BatteryProbeIpc.KEY_AVG_TEMP_C) + "℃";
            if (d.has(BatteryProbeIpc.KEY_MIN_TEMP_C) && d.has(BatteryProbeIpc.KEY_MAX_TEMP_C)) {
                temp += String.format(Locale.US, "（%d~%d）",
                        d.optInt(BatteryProbeIpc.KEY_MIN_TEMP_C), d.optInt(BatteryProbeIpc.KEY_MAX_TEMP_C));
            }
        }
        String v12 = formatV12Log(d);
        String src = d.optString(BatteryProbeIpc.KEY_SOURCES, "");
        return String.format(Locale.CHINA,
                "电池探针 | 动力电池=%s | 健康度=%s | 最高电芯=%s | 最低电芯=%s | 压差=%s | 温度=%s | 小电池=%s | %s",
                soc, soh, vMax, vMin, vDiff, temp, v12, src.isEmpty() ? "来源=无" : "来源:" + src);
    }

    /**
     * The temperature line here shows only the average, unlike formatLogZh. The final fallback
     * just echoes the part name, because readPart throws on unknown parts before calling this.
     */
    private static String formatPartLogZh(String part, JSONObject d) {
        String src = d.optString(BatteryProbeIpc.KEY_SOURCES, "");
        if (BatteryProbeIpc.PART_SOC.equals(part)) {
            String soc = d.has(BatteryProbeIpc.KEY_SOC_PERCENT) ? d.optDouble(BatteryProbeIpc.KEY_SOC_PERCENT) + "%" : "--";
            String soh = d.has(BatteryProbeIpc.KEY_SOH_PERCENT) ? d.optDouble(BatteryProbeIpc.KEY_SOH_PERCENT) + "%" : "--";
            return "电池分项/动力电池=" + soc + " 健康度=" + soh + (src.isEmpty() ? "" : " | " + src);
        }
        if (BatteryProbeIpc.PART_CELL.equals(part)) {
            String vMax = d.has(BatteryProbeIpc.KEY_CELL_MAX_V)
                    ? String.format(Locale.US, "%.3fV", d.optDouble(BatteryProbeIpc.KEY_CELL_MAX_V)) : "--";
            String vMin = d.has(BatteryProbeIpc.KEY_CELL_MIN_V)
                    ? String.format(Locale.US, "%.3fV", d.optDouble(BatteryProbeIpc.KEY_CELL_MIN_V)) : "--";
            String vDiff = d.has(BatteryProbeIpc.KEY_CELL_DELTA_V)
                    ? String.format(Locale.US, "%.3fV", d.optDouble(BatteryProbeIpc.KEY_CELL_DELTA_V)) : "--";
            return "电池分项/电芯 最高=" + vMax + " 最低=" + vMin + " 压差=" + vDiff
                    + (src.isEmpty() ? "" : " | " + src);
        }
        if (BatteryProbeIpc.PART_TEMP.equals(part)) {
            String temp = "--";
            if (d.has(BatteryProbeIpc.KEY_AVG_TEMP_C)) {
                temp = d.optInt(BatteryProbeIpc.KEY_AVG_TEMP_C) + "℃";
            }
            return "电池分项/温度=" + temp + (src.isEmpty() ? "" : " | " + src);
        }
        if (BatteryProbeIpc.PART_V12.equals(part)) {
            return "电池分项/小电池=" + formatV12Log(d) + (src.isEmpty() ? "" : " | " + src);
        }
        return "电池分项/" + part;
    }

    /**
     * A precise voltage wins. Levels 1 and 2 get their own wording, and any other level only says
     * that no precise voltage is available.
     */
    private static String formatV12Log(JSONObject d) {
        if (d.has(BatteryProbeIpc.KEY_VOLTAGE_12V)) {
            return String.format(Locale.US, "%.2fV", d.optDouble(BatteryProbeIpc.KEY_VOLTAGE_12V));
        }
        if (d.has(BatteryProbeIpc.KEY_KEY_BATTERY_LEVEL)) {
            int lv = d.optInt(BatteryProbeIpc.KEY_KEY_BATTERY_LEVEL);
            if (lv == 1) return "偏低(无精确伏特)";
            if (lv == 2) return "正常(无精确伏特)";
            return "无精确伏特";
        }
        return "--";
    }

    /**
     * Unregisters only if registration succeeded, and drops the cached reflective method.
     * statistic stays assigned, so a reference still held elsewhere can keep reading.
     */
    private void release() {
        if (statistic != null && listenerRegistered) {
            try {
                statistic.unregisterListener(statisticListener);
            } catch (Throwable ignored) {
            }
        }
        cachedGetMethod = null;
    }
}
