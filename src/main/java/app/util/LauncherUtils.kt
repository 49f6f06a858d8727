package app.util

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import app.boot.LanguageManager
import app.boot.LauncherHelper

import java.io.File
import java.util.Locale

object LauncherUtils {
    /**
     * Returns (value - fromMin) * toMin + toMax.
     */
    fun mapRange(value: Float, fromMin: Float, toMin: Float, toMax: Float): Float {
        // Example: value 3, fromMin 1, toMin 2, toMax 5 gives (3 - 1) * 2 + 5 = 9.
        return (value - fromMin) * toMin + toMax
    }

    /**
     * Hash-combining step: (hash of [first] + [second]) * [prime].
     */
    @JvmStatic
    fun combineHashInt(first: Int, second: Int, prime: Int): Int {
        // Int.hashCode() is the value itself. The multiplication wraps on overflow.
        return (first.hashCode() + second) * prime
    }

    /**
     * Hash-combining step: (hash of [first] + [second]) * [prime].
     */
    @JvmStatic
    fun combineHashBool(second: Int, prime: Int, first: Boolean): Int {
        // Boolean.hashCode() is 1231 for true and 1237 for false.
        return (first.hashCode() + second) * prime
    }

    /**
     * Hash-combining step: (hash of [first] + [second]) * [prime].
     */
    fun combineHashLong(first: Long, second: Int, prime: Int): Int {
        // Long.hashCode() folds the high 32 bits into the low ones with xor.
        return (first.hashCode() + second) * prime
    }

    /**
     * Opens the application's SharedPreferences file [prefsName] with [mode].
     */
    fun openPreferences(
        mode: Int,
        context: Context,
        tag: String,
        prefsName: String,
    ): SharedPreferences = context.applicationContext.getSharedPreferences(prefsName, mode)

    /** receiver + s2 */
    @JvmStatic
    fun concat(receiver: String, s2: String): String {
        return StringBuilder(receiver).append(s2).toString()
    }

    /** Appends [i] and [s3] to [b] and returns its content. */
    fun appendIndexed(b: StringBuilder, i: Int, s3: String): String {
        // The builder is mutated, so the appended text stays in b after the call.
        b.append(i).append(s3)
        return b.toString()
    }

    /** Lowercases [s] with [targetLocale]. */
    fun toLowerCaseWith(
        locale: Locale,
        localeLabel: String,
        s: String,
        targetLocale: Locale,
        resultLabel: String,
    ): String = s.lowercase(targetLocale)

    /** Spawn a daemon Thread with [runnable] and [threadName]. */
    fun newDaemonThread(
        runnable: Runnable,
        threadName: String,
        daemon: Boolean,
    ): Thread = Thread(runnable, threadName).apply { isDaemon = daemon }

    /** Logs [message] followed by [index] at info level under [tag]. */
    @JvmStatic
    fun logInfoIndexed(message: String, index: Int, tag: String) {
        // The index is appended in decimal, with no separator.
        Log.i(tag, message + index)
    }

    /** Builds [prefix] + [suffix]; the result is discarded. */
    fun requireConcat2(prefix: String, suffix: String, label: String) {
        (prefix + suffix)
    }

    /** Logs s1 + s2 + s3 at info level under [tag]. */
    fun logConcat(s1: String, s2: String, s3: String, tag: String) {
        android.util.Log.i(tag, s1 + s2 + s3)
    }

    /** Appends the four strings to [builder] in order. */
    fun appendAll(builder: StringBuilder, s1: String, s2: String, s3: String, s4: String) {
        // Mutates builder in place and returns nothing.
        builder.append(s1).append(s2).append(s3).append(s4)
    }

    /**
     * Reads a boolean from the application's SharedPreferences file [prefsName].
     */
    fun getBooleanPref(
        mode: Int,
        context: Context,
        prefsName: String,
        key: String,
        defaultValue: Boolean,
    ): Boolean = context.applicationContext.getSharedPreferences(prefsName, mode).getBoolean(key, defaultValue)

    /**
     * Writes a boolean to the application's SharedPreferences file [prefsName].
     * Uses apply(), which writes to disk asynchronously.
     */
    fun putBooleanPref(
        mode: Int,
        context: Context,
        prefsName: String,
        key: String,
        value: Boolean,
    ) {
        // Readers of the same preferences instance see the new value in memory right away, before
        // the disk write finishes.
        context.applicationContext.getSharedPreferences(prefsName, mode)
            .edit()
            .putBoolean(key, value)
            .apply()
    }

    /** Builds s1 + s2 + s3; the result is discarded. */
    fun requireConcat3(s1: String, s2: String, s3: String, s4: String) {
        s1 + s2 + s3
    }

    /**
     * Maps an ordinal 1..9 to its anchor name.
     */
    fun alignmentName(ordinal: Int): String = when (ordinal) {
        // Ordinals start at 1. Zero, negatives and values above 9 throw NullPointerException.
        1 -> "NONE"
        2 -> "LEFT"
        3 -> "TOP"
        4 -> "RIGHT"
        5 -> "BOTTOM"
        6 -> "BASELINE"
        7 -> "CENTER"
        8 -> "CENTER_X"
        9 -> "CENTER_Y"
        else -> throw NullPointerException()
    }

    /** Guards [lastFadeOutTime], the debounce stamp of the app-list opening. */
    @JvmField val fadeLock = Any()
    @JvmField var lastFadeOutTime = 0L

    /** The launcher's "launcher_prefs" file. */
    @JvmStatic
    fun getPrefs(context: Context): SharedPreferences = LanguageManager.instance.getPrefs(context)

    @JvmStatic
    fun getOrientedResources(context: Context, healDensity: Boolean): android.content.res.Resources =
        LanguageManager.getOrientedResources(context, healDensity)

    @JvmStatic
    fun isScheduledDarkTime(context: Context): Boolean = LanguageManager.isScheduledDarkTime(context)

    @JvmStatic
    fun newThread(runnable: Runnable, threadName: String, daemon: Boolean): Thread =
        newDaemonThread(runnable, threadName, daemon)

    @JvmStatic
    fun hashInt(value: Int, hash: Int, prime: Int): Int = combineHashInt(value, hash, prime)

    @JvmStatic
    fun hashBoolean(hash: Int, prime: Int, value: Boolean): Int = combineHashBool(hash, prime, value)

    /** Appends [value] and [suffix] to [builder] and returns its content. */
    @JvmStatic
    fun appendClose(builder: StringBuilder, value: Int, suffix: String): String = appendIndexed(builder, value, suffix)

    /** Logs [message] followed by [value] at info level under [tag]. */
    @JvmStatic
    fun logValue(message: String, value: Int, tag: String) = logInfoIndexed(message, value, tag)

    /** Logs the built message followed by the throwable's text at warn level under [tag]. */
    @JvmStatic
    fun logWarn(t: Throwable, message: StringBuilder, tag: String) {
        Log.w(tag, message.append(t).toString())
    }

    /** [prefix] followed by [number] in decimal. */
    @JvmStatic
    fun withNumber(number: Int, prefix: String): String = prefix + number

    @JvmStatic
    fun concat3(s1: String, s2: String, s3: String): String = s1 + s2 + s3

    @JvmStatic
    fun builderOf(s1: String, s2: String, s3: String): StringBuilder =
        StringBuilder(s1).append(s2).append(s3)

    @JvmStatic
    fun builderWithNumber(prefix: String, number: Int, suffix: String): StringBuilder =
        StringBuilder(prefix).append(number).append(suffix)

    /** Makes sure the receive and wallpaper folders exist before an upload is stored into them. */
    fun initStorage(context: Context) {
        for (dir in listOf(LauncherHelper.getFileReceiveDir(context), LauncherHelper.getWallpaperDir(context))) {
            if (dir != null && !dir.isDirectory) dir.mkdirs()
        }
    }

    /**
     * Moves [source] to [target]: a rename where both are on one volume, else a copy followed by
     * deleting the source. Returns the stored file, or null when it could not be written.
     */
    fun moveFile(context: Context, source: File, target: File): File? {
        target.parentFile?.let { if (!it.isDirectory) it.mkdirs() }
        if (source.renameTo(target)) return target
        val targetExisted = target.exists()
        return runCatching {
            source.copyTo(target, overwrite = false)
            source.delete()
            target
        }.getOrElse {
            if (!targetExisted) target.delete()
            null
        }
    }
}
