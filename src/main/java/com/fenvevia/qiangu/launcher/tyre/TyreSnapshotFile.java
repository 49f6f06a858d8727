/*
 * Caches tyre readings as small JSON files in two places: a fixed shared-storage path written by
 * write and writeJson, and an app-private file written by writeFromApp. read loads only the
 * app-private file. Like parsePayload, it returns null for anything missing, stale, unparsable or
 * empty. Every writer stamps a ts field in milliseconds, which parsePayload uses to reject data
 * older than two minutes. No public method throws; failures are logged or ignored.
 */
package com.fenvevia.qiangu.launcher.tyre;

import app.log.LogHelper;

import android.content.Context;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 胎压/轮温文件缓存（{@link TyrePressureSnapshot} JSON，单位 kPa / ℃）。
 * <ul>
 *   <li>完整路径：{@code /storage/emulated/0/QGZM/data/tyre_pressure.json}</li>
 *   <li>Shell：顶层胎压字段 + {@code ts}（毫秒）</li>
 *   <li>App 内部存储：含四胎压 + 四轮温</li>
 * </ul>
 */
public final class TyreSnapshotFile {

    private static final String TAG = "TyreSnapshotFile";

    public static final String SDCARD_PATH =
            "/storage/emulated/0/QGZM/data/tyre_pressure.json";

    private static final String FILE_NAME = "tyre_pressure.json";
    /**
     * Two minutes, that is 120000 ms.
     */
    private static final long MAX_AGE_MS = 2 * 60_000L;

    private TyreSnapshotFile() {
    }

    /** 从文本恢复快照（含过期检查）。 */
    public static TyrePressureSnapshot parsePayload(String json) {
        if (json == null || json.isEmpty()) {
            return null;
        }
        try {
            JSONObject obj = new JSONObject(json.trim());
            // A missing or zero ts skips the age check, so files without a stamp never expire. For
            // example, a ts that is 130000 ms old exceeds 120000 and yields null.
            long ts = obj.optLong("ts", 0L);
            if (ts > 0 && System.currentTimeMillis() - ts > MAX_AGE_MS) {
                return null;
            }
            TyrePressureSnapshot s = TyrePressureSnapshot.fromIpcJson(obj);
            // A snapshot with no data at all is reported as null, so callers need only a null
            // check.
            return s.hasAnyData() ? s : null;
        } catch (Throwable t) {
            LogHelper.logThrowable(t, new StringBuilder("parse: "), TAG);
            return null;
        }
    }

    public static TyrePressureSnapshot read(Context context) {
        if (context == null) {
            return null;
        }
        try (InputStream in = context.getApplicationContext().openFileInput(FILE_NAME)) {
            // Only one read call of at most 4096 bytes is parsed; any text beyond what that call
            // returns is not read.
            byte[] buf = new byte[4096];
            int n = in.read(buf);
            if (n <= 0) {
                return null;
            }
            return parsePayload(new String(buf, 0, n, StandardCharsets.UTF_8));
        } catch (FileNotFoundException ignored) {
            return null;
        } catch (Throwable t) {
            LogHelper.logThrowable(t, new StringBuilder("read cache: "), TAG);
            return null;
        }
    }

    private static JSONObject snapshotToJson(TyrePressureSnapshot s) throws JSONException {
        JSONObject o = new JSONObject();
        // Null fields are left out, so the file holds only the readings that were known.
        if (s.getLeftFrontKpa() != null) {
            o.put(TyreIpc.KEY_FL, s.getLeftFrontKpa());
        }
        if (s.getRightFrontKpa() != null) {
            o.put(TyreIpc.KEY_FR, s.getRightFrontKpa());
        }
        if (s.getLeftRearKpa() != null) {
            o.put(TyreIpc.KEY_RL, s.getLeftRearKpa());
        }
        if (s.getRightRearKpa() != null) {
            o.put(TyreIpc.KEY_RR, s.getRightRearKpa());
        }
        if (s.getLeftFrontTempC() != null) {
            o.put(TyreIpc.KEY_T_FL, s.getLeftFrontTempC());
        }
        if (s.getRightFrontTempC() != null) {
            o.put(TyreIpc.KEY_T_FR, s.getRightFrontTempC());
        }
        if (s.getLeftRearTempC() != null) {
            o.put(TyreIpc.KEY_T_RL, s.getLeftRearTempC());
        }
        if (s.getRightRearTempC() != null) {
            o.put(TyreIpc.KEY_T_RR, s.getRightRearTempC());
        }
        return o;
    }

    /** 写入 sdcard 完整路径（仅胎压）。 */
    public static void write(int fl, int fr, int rl, int rr) {
        try {
            JSONObject o = new JSONObject();
            o.put(TyreIpc.KEY_FL, fl);
            o.put(TyreIpc.KEY_FR, fr);
            o.put(TyreIpc.KEY_RL, rl);
            o.put(TyreIpc.KEY_RR, rr);
            // ts uses wall-clock time, matching the age check in parsePayload.
            o.put("ts", System.currentTimeMillis());
            writeRaw(o.toString());
        } catch (Throwable t) {
            LogHelper.logThrowable(t, new StringBuilder("shell write failed: "), TAG);
        }
    }

    public static void writeFromApp(Context context, TyrePressureSnapshot snapshot) {
        // Nothing is written for an empty snapshot, so an older cache file stays in place.
        if (context == null || snapshot == null || !snapshot.hasAnyData()) {
            return;
        }
        try {
            JSONObject o = snapshotToJson(snapshot);
            o.put("ts", System.currentTimeMillis());
            try (FileOutputStream out =
                         context.getApplicationContext().openFileOutput(FILE_NAME, Context.MODE_PRIVATE)) {
                out.write(o.toString().getBytes(StandardCharsets.UTF_8));
            }
        } catch (Throwable ignored) {
            // 写缓存失败时忽略
        }
    }

    /** 写入任意 JSON（附加 ts）到 sdcard 文件。 */
    public static void writeJson(JSONObject json) {
        try {
            // This adds ts to the caller's own object, so the caller sees the change.
            json.put("ts", System.currentTimeMillis());
            writeRaw(json.toString());
        } catch (Throwable t) {
            LogHelper.logThrowable(t, new StringBuilder("shell writeJson failed: "), TAG);
        }
    }

    private static void writeRaw(String text) throws IOException {
        File f = new File(SDCARD_PATH);
        File dir = f.getParentFile();
        // The parent directory is never created; if it is missing, the write is skipped silently
        // and nothing is logged.
        if (dir == null || !dir.isDirectory()) {
            return;
        }
        // false means overwrite, so each write replaces the whole file.
        try (FileWriter w = new FileWriter(f, false)) {
            w.write(text);
        }
    }
}
