/*
 * Keeps the car's global sys_screen_mode setting in step with the launcher theme and can later put
 * back the value found before its first change. applyCarScreenMode and restoreSavedStyle record
 * the wanted mode in pendingMode and start a background thread through startWriteThread, guarded
 * by writeInProgress. syncSystemScreenMode writes through the content resolver, falls back to an
 * adb shell command when authorized, and loops while newer requests arrive. The first change backs
 * up the prior system value, and restorePending makes the next completed write put that backup
 * back and then delete it.
 */
package app.boot

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.os.SystemClock
import android.util.Log
import app.localmusic.LauncherTask
import app.util.LauncherUtils
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Mirrors the launcher theme into the car's system screen mode
 * (global.key='sys_screen_mode', 1 = light, 2 = dark).
 */
object ThemeCarScreen {

    val globalSettingsUri: Uri = Uri.parse("content://carsettings/global")
    private const val car_screen_backup_key = "theme_car_screen_mode_backup"

    /**
     * Set by startWriteThread when it starts a thread; while it is true further calls start
     * nothing, and it is cleared here only when the thread fails to start.
     */
    val writeInProgress = AtomicBoolean(false)
    /**
     * Makes the authenticated retry in syncSystemScreenMode be requested at most once while it
     * stays true.
     */
    val retryScheduled = AtomicBoolean(false)

    /**
     * Last mode confirmed written; null means unknown, so the next request always goes through to
     * a write.
     */
    @Volatile var appliedMode: Int? = null
    /**
     * Mode still to be written; syncSystemScreenMode returns at once when it is null.
     */
    @Volatile var pendingMode: Int? = null
    /**
     * Mode whose last write failed, cleared after any successful write.
     */
    @Volatile var failedMode: Int? = null
    /**
     * True while the backed-up value is being written back; its completion resets state and
     * removes the backup key.
     */
    @Volatile var restorePending = false
    /**
     * elapsedRealtime of the last recorded failure, 0 before any.
     */
    @Volatile var lastFailureTime = 0L

    /**
     * Does nothing unless the sync pref and a supported theme mode are set. Any new request
     * cancels a pending restore. Example: isDark true gives target 2; if appliedMode is already 2
     * the request is dropped without starting a thread.
     */
    fun applyCarScreenMode(context: Context, isDark: Boolean) {
        if (!isCarScreenThemeEnabled(context)) return
        restorePending = false
        val targetMode = if (isDark) 2 else 1
        pendingMode = targetMode
        if (appliedMode == targetMode) {
            pendingMode = null
            return
        }
        val appContext = context.applicationContext
        startWriteThread(appContext)
    }

    fun syncFromThemeMode(context: Context) {
        val prefs = context.getSharedPreferences("launcher_prefs", Context.MODE_PRIVATE)
        // Theme modes: 1 light, 2 dark, 100 follows the headlight proxy, 101 scheduled.
        val dark = when (prefs.getInt("theme_mode", -1)) {
            1 -> false
            2 -> true
            // For 100 the proxy pref wins while the proxy is active; otherwise a saved
            // desktop_is_night is preferred, and the proxy pref is used only if that was never
            // stored.
            100 -> when {
                ThemeState.headlightProxyActive -> prefs.getBoolean("headlight_theme_proxy_on", false)
                prefs.contains("desktop_is_night") -> prefs.getBoolean("desktop_is_night", false)
                else -> prefs.getBoolean("headlight_theme_proxy_on", false)
            }
            // 101 follows the schedule; every other value, including a missing -1, follows the
            // system night mode.
            101 ->
                LanguageManager.isScheduledDarkTime(context)
            else -> LauncherHelper.isNightMode(context)
        }
        applyCarScreenMode(context, dark)
    }

    /**
     * A pending restore keeps sync active even after the feature is turned off, so the backup can
     * still be written back.
     */
    fun isSyncActive(context: Context): Boolean =
        restorePending || isCarScreenThemeEnabled(context)

    /**
     * Loops until the written mode matches pendingMode, so a request that arrives mid-write is
     * handled in the next pass. When sync is no longer active it clears the requests and returns.
     */
    fun syncSystemScreenMode(context: Context) {
        // Declared outside the loop so the failure path after a break knows which mode failed.
        var targetMode = 0
        while (true) {
            targetMode = pendingMode ?: return
            if (!isSyncActive(context)) {
                pendingMode = null
                restorePending = false
                return
            }

            val currentApplied = appliedMode
            // Already applied: the request is dropped, and if it was a restore the restore is
            // finished by forgetting appliedMode and deleting the backup.
            if (currentApplied == targetMode) {
                pendingMode = null
                if (restorePending) {
                    restorePending = false
                    appliedMode = null
                    pendingMode = null
                    LanguageManager.defaultInstance.getPrefs(context).edit().remove(car_screen_backup_key).commit()
                }
                return
            }

            val current = readSystemScreenMode(context)
            // The system value is backed up only if no backup exists and no restore is running, so
            // later writes never replace the original; an unreadable value is not saved.
            if (!restorePending && current != null) {
                val startupPrefs = LanguageManager.defaultInstance.getPrefs(context)
                if (!startupPrefs.contains(car_screen_backup_key)) {
                    startupPrefs.edit().putInt(car_screen_backup_key, current).commit()
                }
            }
            // When the system already holds the target no write is made and only the local state
            // is updated.
            if (current != targetMode) {
                val updated = runCatching {
                    val values = ContentValues()
                    values.put("value", targetMode)
                    context.contentResolver
                        .update(globalSettingsUri, values, "key=?", arrayOf("sys_screen_mode")) > 0
                }.onFailure { Log.w("ThemeCarScreen", "update sys_screen_mode", it) }.getOrDefault(false)
                // A write counts only if update reports at least one row and a re-read matches; an
                // unreadable re-read is accepted only while adb is not authorized.
                val confirmed = updated && readSystemScreenMode(context).let {
                    it == targetMode || (it == null && !AdbAuthManager.isAuthorized.get())
                }
                if (!confirmed) {
                    // Without adb authorization there is no fallback, so the loop stops and the
                    // failure path below runs.
                    if (!AdbAuthManager.isAuthorized.get()) {
                        reportWriteFailure(null)
                        break
                    }
                    // Fall back to writing the setting through an authorized adb shell.
                    val command = "content update --uri content://carsettings/global --bind value:i:" +
                        targetMode + " --where \"key='sys_screen_mode'\""
                    val result = AdbShell.runCommand(context.filesDir, AdbKeys.get(), listOf(command))
                    // Only a failed Result stops the loop; a successful command is treated as
                    // having applied the mode.
                    if (result.isFailure) {
                        Log.w("ThemeCarScreen", "adb sys_screen_mode fail", result.exceptionOrNull())
                        reportWriteFailure(null)
                        break
                    }
                }
            }

            // Re-checked after the write, because sync may have been turned off meanwhile;
            // breaking here leaves appliedMode unchanged.
            if (!isSyncActive(context)) break
            appliedMode = targetMode
            failedMode = null
            // pendingMode is cleared only if no newer request replaced it during the write.
            if (pendingMode == targetMode) pendingMode = null
            LauncherUtils.logInfoIndexed(
                "sys_screen_mode=",
                targetMode,
                tag = "ThemeCarScreen",
            )
            // A finished restore resets appliedMode to null so the next theme request writes
            // again, and deletes the backup so a later first change saves a fresh one.
            if (restorePending) {
                restorePending = false
                appliedMode = null
                pendingMode = null
                LanguageManager.defaultInstance.getPrefs(context).edit().remove(car_screen_backup_key).commit()
            }
            val nextMode = pendingMode
            // Example: a light request arrives while dark is being written, leaving pendingMode 1
            // against appliedMode 2, so the loop writes again; otherwise it returns.
            if (nextMode == null || nextMode == appliedMode) return
        }

        // Reached only through break: the failed mode is recorded and, if adb is not yet
        // authorized but a delayed authorization is scheduled, one retry task is queued.
        failedMode = targetMode
        if (!AdbAuthManager.isAuthorized.get() && AdbAuthManager.hasScheduledDelay && retryScheduled.compareAndSet(false, true)) {
            AdbAuthManager.runAuthenticatedCommand(LauncherTask(context, 28))
        }
    }

    fun isCarScreenThemeEnabled(context: Context): Boolean {
        // Requires both the schedule-sync pref and a theme_mode of 1, 2, 100 or 101; the unset
        // default of -1 disables it.
        if (!isScheduleSyncEnabled(context)) return false
        return context.getSharedPreferences("launcher_prefs", Context.MODE_PRIVATE)
            .getInt("theme_mode", -1)
            .let {
                it == 2 ||
                    it == 1 ||
                    it == 100 ||
                    it == 101
            }
    }

    fun isScheduleSyncEnabled(context: Context): Boolean =
        LanguageManager.defaultInstance.getPrefs(context)
            .getBoolean("theme_schedule_sync_system", false)

    fun startWriteThread(appContext: Context) {
        // Only one caller wins the compareAndSet; others return at once with their request left in
        // pendingMode.
        if (!writeInProgress.compareAndSet(false, true)) return
        try {
            Thread(
                BootReadyTask(appContext, 29),
                "ThemeCarScreen",
            ).start()
        } catch (e: Throwable) {
            // If the thread cannot start, the flag is released so a later call can try again, and
            // the pending mode is marked failed.
            writeInProgress.set(false)
            failedMode = pendingMode
            Log.w("ThemeCarScreen", "write sys_screen_mode enqueue", e)
            reportWriteFailure(e)
        }
    }

    // Rate-limited to one report per minute.
    fun reportWriteFailure(error: Throwable?) {
        val now = SystemClock.elapsedRealtime()
        // The first failure, with lastFailureTime 0, is always recorded. Example: a failure 30 s
        // after the previous one is ignored, one 61 s after is recorded.
        if (lastFailureTime != 0L && now - lastFailureTime < 60_000L) return
        lastFailureTime = now
    }

    /**
     * Returns null when the query throws, returns no cursor or row, lacks a value column, or holds
     * a non-integer value; a string such as "2" is parsed to 2.
     */
    fun readSystemScreenMode(context: Context): Int? = runCatching {
        context.contentResolver
            .query(
                globalSettingsUri,
                arrayOf("value"),
                "key=?",
                arrayOf("sys_screen_mode"),
                null,
            )?.use { cursor ->
                if (!cursor.moveToFirst()) return@use null
                val idx = cursor.getColumnIndex("value")
                if (idx < 0) return@use null
                when (cursor.getType(idx)) {
                    Cursor.FIELD_TYPE_INTEGER -> cursor.getInt(idx)
                    Cursor.FIELD_TYPE_STRING -> cursor.getString(idx)?.toIntOrNull()
                    else -> null
                }
            }
    }.onFailure { Log.w("ThemeCarScreen", "read sys_screen_mode", it) }.getOrNull()

    /**
     * Without a backup all state is cleared and nothing is written. With one, the backup becomes
     * pendingMode with restorePending set, and appliedMode is cleared so the write is not skipped
     * as already applied.
     */
    fun restoreSavedStyle(context: Context) {
        val appContext = context.applicationContext
        val startupPrefs = LanguageManager.defaultInstance.getPrefs(appContext)
        val backup = if (startupPrefs.contains(car_screen_backup_key)) {
            startupPrefs.getInt(car_screen_backup_key, 0)
        } else {
            null
        }
        if (backup == null) {
            appliedMode = null
            pendingMode = null
            failedMode = null
            restorePending = false
            return
        }
        restorePending = true
        appliedMode = null
        failedMode = null
        pendingMode = backup
        startWriteThread(appContext)
    }
}
