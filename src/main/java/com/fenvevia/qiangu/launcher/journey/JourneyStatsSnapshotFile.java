/*
 * Reads and writes journey snapshots as JSON stamped with a millisecond `ts`. `write` stores them
 * at a fixed sdcard path and `writeFromApp` in an app-private file, and every read passes through
 * `parsePayload`, which drops stale, unparseable or empty payloads. A separate sdcard file holds
 * the total-mileage base as plain integer text. Every method catches all `Throwable`s and returns
 * null or does nothing, so a failure looks the same as missing data.
 */
package com.fenvevia.qiangu.launcher.journey;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 行程快照文件读写：{@link #SDCARD_PATH} 与应用私有目录，快照超过 {@link #MAX_AGE_MS} 视为过期。
 */
public final class JourneyStatsSnapshotFile {

    /**
     * A bare name resolved inside the app's private files directory by
     * `openFileInput`/`openFileOutput`.
     */
    private static final String FILE_NAME = "journey_stats.json";
    /**
     * Public because notifications send it along with each change event.
     */
    public static final String SDCARD_PATH = "/storage/emulated/0/QGZM/data/journey_stats.json";
    /** 累计里程基准（总里程，单位 km） */
    private static final String ODO_BASE_PATH = "/storage/emulated/0/QGZM/data/journey_odo_base";

    /**
     * 120,000 ms, that is two minutes, applied in `parsePayload`.
     */
    private static final long MAX_AGE_MS = 120_000L;

    private JourneyStatsSnapshotFile() {
    }

    /**
     * A missing or non-positive `ts` counts as fresh. A `ts` from 150,000 ms ago gives 150,000 >
     * 120,000, so the method returns null. The result is also null unless the parsed snapshot
     * `hasValue()`.
     */
    public static JourneyStatsSnapshot parsePayload(String text) {
        if (text == null || text.isEmpty()) {
            return null;
        }
        try {
            JSONObject json = new JSONObject(text.trim());
            long ts = json.optLong("ts", 0L);
            if (ts > 0 && System.currentTimeMillis() - ts > MAX_AGE_MS) {
                return null;
            }
            JourneyStatsSnapshot snapshot = JourneyStatsSnapshot.fromIpcJson(json);
            return snapshot.hasValue() ? snapshot : null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /** 读应用私有目录中的行程快照 */
    public static JourneyStatsSnapshot read(Context context) {
        if (context == null) {
            return null;
        }
        try (InputStream in = context.getApplicationContext().openFileInput(FILE_NAME)) {
            byte[] buf = new byte[1024];
            // Only one read of at most 1024 bytes is parsed, so a longer payload is cut short.
            int n = in.read(buf);
            if (n <= 0) {
                return null;
            }
            return parsePayload(new String(buf, 0, n, StandardCharsets.UTF_8));
        } catch (Throwable ignored) {
            return null;
        }
    }

    public static JourneyStatsSnapshot readSdcardDirect() {
        try {
            File file = new File(SDCARD_PATH);
            if (!file.exists() || file.length() <= 0) {
                return null;
            }
            // The buffer is the file length, capped at 1024, so small files get an exact-size
            // buffer.
            byte[] buf = new byte[(int) Math.min(file.length(), 1024L)];
            try (java.io.FileInputStream in = new java.io.FileInputStream(file)) {
                int n = in.read(buf);
                if (n <= 0) {
                    return null;
                }
                return parsePayload(new String(buf, 0, n, StandardCharsets.UTF_8));
            }
        } catch (Throwable ignored) {
            return null;
        }
    }

    /** 从 sdcard 预读累计里程基准（km）；无或无效时返回空 */
    public static Integer readOdoBase() {
        try {
            File file = new File(ODO_BASE_PATH);
            if (!file.exists() || file.length() <= 0) {
                return null;
            }
            byte[] buf = new byte[(int) Math.min(file.length(), 32L)];
            try (java.io.FileInputStream in = new java.io.FileInputStream(file)) {
                int n = in.read(buf);
                if (n <= 0) {
                    return null;
                }
                int odo = Integer.parseInt(new String(buf, 0, n, StandardCharsets.UTF_8).trim());
                return JourneyStatsValues.isValidTotalMileage(odo) ? odo : null;
            }
        } catch (Throwable ignored) {
            return null;
        }
    }

    /** 写入累计里程基准（km）；传空或无效时删除文件 */
    public static void writeOdoBase(Integer base) {
        File file = new File(ODO_BASE_PATH);
        try {
            if (base == null || !JourneyStatsValues.isValidTotalMileage(base)) {
                if (file.exists()) {
                    file.delete();
                }
                return;
            }
            File parent = file.getParentFile();
            if (parent == null || !parent.isDirectory()) {
                return;
            }
            try (FileWriter writer = new FileWriter(file, false)) {
                writer.write(String.valueOf(base));
            }
        } catch (Throwable ignored) {
        }
    }

    /** 写入应用私有目录 */
    public static void writeFromApp(Context context, JourneyStatsSnapshot snapshot) {
        // Null or empty snapshots are skipped, so they never overwrite the last good file.
        if (context == null || snapshot == null || !snapshot.hasValue()) {
            return;
        }
        try (FileOutputStream out = context.getApplicationContext().openFileOutput(
                FILE_NAME, Context.MODE_PRIVATE)) {
            out.write(buildPayload(toJson(snapshot)).getBytes(StandardCharsets.UTF_8));
        } catch (Throwable ignored) {
        }
    }

    /**
     * Writes only the non-null getters, under the same nine keys that `copyFields` handles.
     */
    private static JSONObject toJson(JourneyStatsSnapshot snapshot) throws JSONException {
        JSONObject json = new JSONObject();
        if (snapshot.getJourneyMileageKm() != null) {
            json.put(JourneyStatsIpc.KEY_JOURNEY_MILEAGE_KM, snapshot.getJourneyMileageKm());
        }
        if (snapshot.getJourneyTimeHours() != null) {
            json.put(JourneyStatsIpc.KEY_JOURNEY_TIME_HOURS, snapshot.getJourneyTimeHours());
        }
        if (snapshot.getFuelPhm() != null) {
            json.put(JourneyStatsIpc.KEY_FUEL_PHM, snapshot.getFuelPhm());
        }
        if (snapshot.getElecPhm() != null) {
            json.put(JourneyStatsIpc.KEY_ELEC_PHM, snapshot.getElecPhm());
        }
        if (snapshot.getElecPercent() != null) {
            json.put(JourneyStatsIpc.KEY_ELEC_PERCENT, snapshot.getElecPercent());
        }
        if (snapshot.getFuelPercent() != null) {
            json.put(JourneyStatsIpc.KEY_FUEL_PERCENT, snapshot.getFuelPercent());
        }
        if (snapshot.getElecRangeKm() != null) {
            json.put(JourneyStatsIpc.KEY_ELEC_RANGE_KM, snapshot.getElecRangeKm());
        }
        if (snapshot.getFuelRangeKm() != null) {
            json.put(JourneyStatsIpc.KEY_FUEL_RANGE_KM, snapshot.getFuelRangeKm());
        }
        if (snapshot.getDirection() != null) {
            json.put(JourneyStatsIpc.KEY_DIRECTION, snapshot.getDirection());
        }
        return json;
    }

    private static String buildPayload(JSONObject data) throws JSONException {
        // Parsing a copy leaves the caller's object without `ts`; any existing `ts` is
        // overwritten.
        JSONObject payload = new JSONObject(data.toString());
        payload.put("ts", System.currentTimeMillis());
        return payload.toString();
    }

    public static void write(JSONObject data) {
        // Empty data returns early and keeps the previous file.
        if (data == null || data.length() <= 0) {
            return;
        }
        try {
            File file = new File(SDCARD_PATH);
            File parent = file.getParentFile();
            // The directory is not created; when it is missing the write is silently skipped.
            if (parent == null || !parent.isDirectory()) {
                return;
            }
            try (FileWriter writer = new FileWriter(file, false)) {
                writer.write(buildPayload(data));
            }
        } catch (Throwable ignored) {
        }
    }
}
