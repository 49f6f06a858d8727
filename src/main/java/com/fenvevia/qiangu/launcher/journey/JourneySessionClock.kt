/*
 * Keeps a journey session start as a pair of timestamps, wall-clock and uptime, in the prefs
 * returned by LanguageManager, and measures elapsed time from uptime so that wall-clock changes do
 * not affect it. markNow writes both values. ensureValidStart and elapsedMs start a new session
 * when the stored uptime is missing or ahead of the current uptime, which happens after a reboot
 * resets elapsedRealtime. onVehicleBootReady debounces bursts of boot-ready signals, and the
 * format functions turn milliseconds into localized UI text or compact log text.
 */
package com.fenvevia.qiangu.launcher.journey

import android.content.Context
import android.os.SystemClock
import app.boot.AppContextHolder
import app.boot.LanguageManager
import com.fenvevia.qiangu.launcher.R
import java.util.Locale

internal object JourneySessionClock {
  private const val KEY_START_WALL_MS = "journey_session_start_wall_ms"
  private const val KEY_START_ELAPSED_MS = "journey_session_start_elapsed_ms"
  /**
   * A boot-ready arriving less than 15,000 ms after the last accepted one keeps the current
   * session.
   */
  private const val BOOT_READY_DEBOUNCE_MS = 15_000L

  /**
   * -1 means no boot-ready has been accepted yet; the value lives only in memory, so it resets
   * with the process.
   */
  @Volatile
  private var lastBootReadyElapsedMs = -1L

  fun markNow(context: Context): Long {
    val prefs = LanguageManager.getPrefs(context)
    val wallMs = System.currentTimeMillis()
    val elapsedMs = SystemClock.elapsedRealtime()
    // Both keys go in one edit so they stay paired; apply persists in the background while later
    // reads in this process already see the new values.
    prefs.edit()
        .putLong(KEY_START_WALL_MS, wallMs)
        .putLong(KEY_START_ELAPSED_MS, elapsedMs)
        .apply()
    return wallMs
  }

  /** Starts a new session when no start is stored or the stored start lies ahead of the current uptime. */
  fun ensureValidStart(context: Context): Long {
    val prefs = LanguageManager.getPrefs(context)
    val wallMs = prefs.getLong(KEY_START_WALL_MS, 0L)
    val elapsedMs = prefs.getLong(KEY_START_ELAPSED_MS, -1L)
    val nowElapsed = SystemClock.elapsedRealtime()
    // Example: a start stored at uptime 5,000,000 ms, read at uptime 120,000 ms after a reboot,
    // fails nowElapsed >= elapsedMs and is replaced.
    if (wallMs > 0L && elapsedMs >= 0L && nowElapsed >= elapsedMs) return wallMs
    return markNow(context)
  }

  /**
   * Starts a new session when the vehicle reports boot-ready.
   * Calls repeated within [BOOT_READY_DEBOUNCE_MS] keep the current session.
   */
  fun onVehicleBootReady(context: Context): Long {
    val nowElapsed = SystemClock.elapsedRealtime()
    if (lastBootReadyElapsedMs >= 0L &&
        nowElapsed - lastBootReadyElapsedMs < BOOT_READY_DEBOUNCE_MS
    ) {
      // The timestamp is not refreshed here, so the window counts from the first signal of a
      // burst, not the latest.
      return ensureValidStart(context)
    }
    lastBootReadyElapsedMs = nowElapsed
    return markNow(context)
  }

  fun elapsedMs(context: Context): Long {
    // This may overwrite the start first; the keys are then read again so the subtraction uses the
    // stored uptime.
    ensureValidStart(context)
    val prefs = LanguageManager.getPrefs(context)
    val elapsedMs = prefs.getLong(KEY_START_ELAPSED_MS, -1L)
    val nowElapsed = SystemClock.elapsedRealtime()
    if (elapsedMs < 0L || nowElapsed < elapsedMs) {
      markNow(context)
      return 0L
    }
    return nowElapsed - elapsedMs
  }

  fun elapsedHours(elapsedMs: Long): Double {
    if (elapsedMs <= 0L) return 0.0
    // Example: 5,400,000 ms gives 5400 s, 90 min, 1.5 h.
    return elapsedMs / 1000.0 / 60.0 / 60.0
  }

  fun formatElapsed(context: Context, elapsedMs: Long = elapsedMs(context)): String {
    val ctx = AppContextHolder.localized(context)
    // Integer division truncates, so 119,999 ms counts as 1 minute; hours are derived from whole
    // minutes, so 95 min shows as 1.6.
    val totalMin = elapsedMs / 60000L
    return when {
      totalMin <= 0L -> ctx.getString(R.string.js_just_started)
      totalMin >= 60L ->
          ctx.getString(R.string.js_hours, String.format(Locale.US, "%.1f", totalMin / 60.0))
      else -> ctx.getString(R.string.js_minutes, totalMin.toString())
    }
  }

  /**
   * Uses the same thresholds as formatElapsed, but with fixed non-localized suffixes and no
   * Context.
   */
  fun formatElapsedForLog(elapsedMs: Long): String {
    val totalMin = elapsedMs / 60000L
    return when {
      totalMin <= 0L -> "0m"
      totalMin >= 60L -> String.format(Locale.US, "%.1fh", totalMin / 60.0)
      else -> "${totalMin}m"
    }
  }
}
