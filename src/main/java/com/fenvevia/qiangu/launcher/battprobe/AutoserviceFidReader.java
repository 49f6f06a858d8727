/*
 * Reads numeric values from the autoservice system service by running a shell `service call` with
 * a transaction code, field id and instance, then turning the printed Parcel dump into one 32-bit
 * word. readDword holds a shared lock around each call, exec runs the command with a timeout, and
 * parseDword tries three text patterns in turn. The public readers choose the integer or float
 * transaction code, reinterpret the word, scale it and return null outside a fixed range.
 * readSohPercent tries the integer code first, then the float code, and returns the reasons when
 * both fail.
 */
package com.fenvevia.qiangu.launcher.battprobe;

import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * autoservice 经系统 {@code service call} 读取整型 / 浮点 / SOH。
 */
final class AutoserviceFidReader {

  static final int DEVICE_BODY = 1001;
  static final int DEVICE_STAT = 1014;
  static final int FID_CELL_MAX = 1147142192;
  static final int FID_CELL_MIN = 1147142160;
  static final int FID_SOC = 1246777400;
  static final int FID_SOH = 1145045032;
  static final int FID_TEMP_MAX = 1148190752;
  static final int FID_TEMP_MIN = 1148190736;
  static final int FID_VOLTAGE_12V = 1128267816;

  private static final String TAG = "BattProbeAutoSvc";

  /**
   * Transaction codes sent as the first call argument: TX_INT yields a plain integer word,
   * TX_FLOAT a word that holds IEEE float bits.
   */
  static final int TX_FLOAT = 7;
  static final int TX_INT = 5;

  /**
   * -10013 passes isPlausibleRaw but is dropped by each caller's range check after scaling;
   * 0xFFFFF already fails the ±1,000,000 bound there.
   */
  private static final int SENTINEL_ERR_A = -10013;
  private static final int SENTINEL_ERR_B = -10011;
  private static final int SENTINEL_U16 = 0xFFFF;
  private static final int SENTINEL_U20 = 0xFFFFF;
  /**
   * Status word and value after "Parcel(", e.g. "Parcel(00000000 00000e10" gives status 0 and
   * value 3600.
   */
  private static final Pattern PARCEL_PAIR =
      Pattern.compile("Parcel\\(([0-9a-fA-F]{8})\\s+([0-9a-fA-F]{8})", Pattern.CASE_INSENSITIVE);
  /**
   * One row of a multi-line dump such as "0x00000000: 00000000 0000012c"; the second word may be
   * absent.
   */
  private static final Pattern PARCEL_LINE =
      Pattern.compile("0x[0-9a-fA-F]+:\\s*([0-9a-fA-F]{8})(?:\\s+([0-9a-fA-F]{8}))?",
          Pattern.CASE_INSENSITIVE);
  /**
   * A reply with a single word, followed by a quoted text column or a closing parenthesis.
   */
  private static final Pattern PARCEL_SINGLE =
      Pattern.compile("Parcel\\(([0-9a-fA-F]{8})(?:\\s+'|\\s*\\))", Pattern.CASE_INSENSITIVE);
  /**
   * Taken by every readDword call, so only one shell command runs at a time across threads.
   */
  private static final Object CALL_LOCK = new Object();

  private AutoserviceFidReader() {
  }

  /**
   * 单次 {@code service call}；无额外 {@link #CALL_LOCK}（调用方已串行 FID）。
   */
  private static String exec(String cmd) {
    Process p = null;
    try {
      p = Runtime.getRuntime().exec(new String[]{"sh", "-c", cmd});
      // Waits at most 1.8 s; on timeout the process is killed and null comes back, which readDword
      // reports as an empty reply.
      if (!p.waitFor(1800, TimeUnit.MILLISECONDS)) {
        p.destroy();
        Log.w(TAG, "超时: " + cmd);
        return null;
      }
      StringBuilder out = new StringBuilder();
      try (BufferedReader br = new BufferedReader(
          new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {
        String line;
        while ((line = br.readLine()) != null) {
          if (out.length() > 0) {
            out.append('\n');
          }
          out.append(line);
        }
      }
      // stderr is appended after stdout so error text from the command reaches parseDword and,
      // when nothing matches, the failure message.
      try (BufferedReader er = new BufferedReader(
          new InputStreamReader(p.getErrorStream(), StandardCharsets.UTF_8))) {
        String line;
        while ((line = er.readLine()) != null) {
          if (out.length() > 0) {
            out.append('\n');
          }
          out.append(line);
        }
      }
      return out.toString();
    } catch (Throwable e) {
      Log.w(TAG, "exec 失败: " + e.getMessage());
      return null;
    } finally {
      if (p != null) {
        try {
          // Runs on every path, including success, so no child process is left behind.
          p.destroy();
        } catch (Throwable ignored) {
        }
      }
    }
  }

  /**
   * Used only for the integer SOH read; zero counts as missing there, so a raw 0 is reported as a
   * sentinel.
   */
  private static boolean isIntSentinel(int v) {
    return v == SENTINEL_ERR_A
        || v == SENTINEL_ERR_B
        || v == SENTINEL_U16
        || v == SENTINEL_U20
        || v == Integer.MIN_VALUE
        || v == 0;
  }

  private static boolean isPlausibleRaw(int v) {
    return v != SENTINEL_U16
        && v != SENTINEL_ERR_B
        && v != 0
        && v != Integer.MIN_VALUE
        && v > -1_000_000
        && v < 1_000_000;
  }

  /** 按 {@code *10} 或 {@code *100} 缩放还原；仅接受 (0,100.5]。 */
  private static Double normalizeSohPercent(double raw) {
    double v = raw;
    // Example: raw 985 lies in (100.5,1005] and becomes 98.5; raw 9850 also becomes 98.5; raw
    // 20000 is left as is and rejected below.
    if (v > 100.5 && v <= 1005) {
      v /= 10.0;
    } else if (v > 1005 && v <= 10050) {
      v /= 100.0;
    }
    if (v > 0 && v <= 100.5) {
      return v;
    }
    return null;
  }

  private static DwordRead parseDword(String body) {
    if (body == null || body.isEmpty()) {
      return DwordRead.fail("空回包");
    }
    // Patterns go from most to least specific; a match whose hex fails to parse falls through to
    // the next pattern.
    Matcher pm = PARCEL_PAIR.matcher(body);
    if (pm.find()) {
      try {
        long rc = Long.parseLong(pm.group(1), 16);
        long u = Long.parseLong(pm.group(2), 16);
        // A nonzero first word is a status code, so the second word is not used.
        if (rc != 0) {
          return DwordRead.fail("状态=" + pm.group(1));
        }
        // The long-to-int cast keeps the low 32 bits, so ffffffff becomes -1.
        return DwordRead.ok((int) u);
      } catch (Exception ignored) {
      }
    }
    Matcher ps = PARCEL_SINGLE.matcher(body);
    if (ps.find()) {
      try {
        return DwordRead.ok((int) Long.parseLong(ps.group(1), 16));
      } catch (Exception ignored) {
      }
    }
    Matcher pl = PARCEL_LINE.matcher(body);
    if (pl.find()) {
      try {
        long first = Long.parseLong(pl.group(1), 16);
        // A leading zero word followed by a second word is read as status plus value; otherwise
        // the first word itself is the value.
        if (first == 0 && pl.group(2) != null) {
          int v = (int) Long.parseLong(pl.group(2), 16);
          return DwordRead.ok(v);
        }
        return DwordRead.ok((int) first);
      } catch (Exception ignored) {
      }
    }
    // Unmatched replies are flattened and cut to 80 characters for the failure text.
    String flat = body.replace('\n', ' ').trim();
    return DwordRead.fail("无法解析:" + (flat.length() > 80 ? flat.substring(0, 80) : flat));
  }

  private static DwordRead readDword(int transactionCode, int fid, int instance) {
    synchronized (CALL_LOCK) {
      // Locale.US keeps the %d arguments as ASCII digits whatever the device locale.
      String cmd = String.format(Locale.US,
          "service call autoservice %d i32 %d i32 %d", transactionCode, fid, instance);
      String body = exec(cmd);
      if (body == null || body.isEmpty()) {
        return DwordRead.fail("空回包");
      }
      return parseDword(body);
    }
  }

  /** 原始 DWORD；失败返回 null。 */
  public static Integer readRaw(int transactionCode, int fid, int instance) {
    // Drops the failure reason; readSohPercent calls readDword directly to keep it.
    return readDword(transactionCode, fid, instance).value;
  }

  /** I32 毫单位 ×0.001，合法物理量 [1.5,5.0]V。 */
  public static Double readScaledMilli(int fid, int instance) {
    Integer raw = readRaw(TX_INT, fid, instance);
    if (raw == null || !isPlausibleRaw(raw)) {
      return null;
    }
    // Example: raw 3750 gives 3.75 V; raw 12000 gives 12.0 and is rejected.
    double v = raw * 0.001;
    if (v < 1.5 || v > 5.0) {
      return null;
    }
    return v;
  }

  /** 浮点 ∈[0,100]；≤1.5 视为 0–1 比例。 */
  public static Float readFloatPercent(int fid, int instance) {
    Integer bits = readRaw(TX_FLOAT, fid, instance);
    if (bits == null) {
      return null;
    }
    // The word is reinterpreted as float bits, not converted numerically.
    float f = Float.intBitsToFloat(bits);
    if (Float.isNaN(f) || Float.isInfinite(f)) {
      return null;
    }
    if (f < 0F) {
      return null;
    }
    // Values up to 1.5 are taken as a fraction, so 0.87 becomes 87; a reading of 1.2 becomes 120
    // and is then rejected.
    if (f <= 1.5F) {
      f *= 100F;
    }
    if (f > 100.5F) {
      return null;
    }
    return f;
  }

  /** 浮点 ∈[5,20]V。 */
  public static Float readFloatVolt(int fid, int instance) {
    Integer bits = readRaw(TX_FLOAT, fid, instance);
    if (bits == null) {
      return null;
    }
    float f = Float.intBitsToFloat(bits);
    if (Float.isNaN(f) || Float.isInfinite(f) || f == -1F) {
      return null;
    }
    // Readings above 100 are taken as millivolts: 12600 becomes 12.6 V.
    if (f > 100F) {
      f /= 1000F;
    }
    if (f < 5F || f > 20F) {
      return null;
    }
    return f;
  }

  /** I32 −40 偏移温度，合法范围 [-40,90]；无效返回 null。 */
  public static Integer readTempCOfs40(int fid, int instance) {
    Integer raw = readRaw(TX_INT, fid, instance);
    if (raw == null || !isPlausibleRaw(raw)) {
      return null;
    }
    // Example: raw 65 gives 25 °C; raw 131 gives 91 and is rejected.
    int c = raw - 40;
    if (c < -40 || c > 90) {
      return null;
    }
    return c;
  }

  /**
   * SOH：先按整型读取，失败再按浮点读取；均未取到时返回原因。
   */
  public static SohRead readSohPercent(int fid, int instance) {
    String e1;
    // A read error, a sentinel or a value normalizeSohPercent refuses each leaves a reason in e1
    // and moves on to the float read.
    DwordRead intRead = readDword(TX_INT, fid, instance);
    Integer rawInt = intRead.value;
    if (rawInt == null) {
      e1 = "整型:" + intRead.fail;
    } else if (isIntSentinel(rawInt)) {
      e1 = "整型哨兵=" + rawInt;
    } else {
      Double vi = normalizeSohPercent(rawInt);
      if (vi != null) {
        return SohRead.ok(vi);
      }
      e1 = "整型=" + rawInt;
    }

    String e2;
    DwordRead floatRead = readDword(TX_FLOAT, fid, instance);
    Integer bits = floatRead.value;
    if (bits == null) {
      e2 = "浮点:" + floatRead.fail;
    } else {
      float f = Float.intBitsToFloat(bits);
      if (Float.isNaN(f) || Float.isInfinite(f) || f == -1F) {
        e2 = "浮点=" + f;
      } else {
        double v = f;
        // A float in [0,1.5] is scaled to percent before normalizing, so 0.93 becomes 93; larger
        // floats go through the same ×10/×100 rules as integers.
        if (v >= 0 && v <= 1.5) {
          v *= 100;
        }
        Double vf = normalizeSohPercent(v);
        if (vf != null) {
          return SohRead.ok(vf);
        }
        e2 = "浮点=" + f;
      }
    }

    // Both reasons are joined, logged and returned so the caller can show why health was not read.
    String merged = e1 + "；" + e2;
    Log.w(TAG, "健康度未用 " + merged);
    return SohRead.miss(merged);
  }

  /**
   * Exactly one of value and fail is non-null: ok sets only the value, fail only a reason, with a
   * generic text when given null.
   */
  public static final class DwordRead {
    /** null 表示失败 */
    final Integer value;
    final String fail;

    private DwordRead(Integer value, String fail) {
      this.value = value;
      this.fail = fail;
    }

    public static DwordRead ok(int v) {
      return new DwordRead(v, null);
    }

    public static DwordRead fail(String why) {
      return new DwordRead(null, why != null ? why : "失败");
    }
  }

  /**
   * percent is non-null only when built by ok, which leaves detail null; miss leaves percent null.
   */
  public static final class SohRead {
    /** null 表示未取到 */
    final Double percent;
    /** 未取到时的简短原因 */
    final String detail;

    private SohRead(Double percent, String detail) {
      this.percent = percent;
      this.detail = detail;
    }

    public static SohRead ok(double pct) {
      return new SohRead(pct, null);
    }

    public static SohRead miss(String detail) {
      return new SohRead(null, detail);
    }
  }
}
