package app.log

import android.util.Log

/**
 * Small message builders and warn-level log calls shared by the device managers and overlays.
 * The Kotlin form takes a prefix and a message; the Java form takes a throwable and a prepared
 * message builder. Everything goes out at warn level under the caller's tag.
 */
object LogHelper {

    // ---- prefix + message under tag ----

    @JvmStatic
    fun log(prefix: String, message: String?, tag: String) {
        Log.w(tag, prefix + message)
    }

    @JvmStatic
    fun w(prefix: String, message: String?, tag: String) {
        Log.w(tag, prefix + message)
    }

    @JvmStatic
    fun warn(prefix: String, message: String?, tag: String) {
        Log.w(tag, prefix + message)
    }

    @JvmStatic
    fun logWithPrefix(prefix: String, message: String?, tag: String) {
        Log.w(tag, prefix + message)
    }

    @JvmStatic
    fun logError(prefix: String, message: String?, tag: String) {
        Log.e(tag, prefix + message)
    }

    // ---- throwable appended to a prepared message ----

    @JvmStatic
    fun logError(t: Throwable, message: StringBuilder, tag: String) {
        Log.w(tag, message.append(t).toString())
    }

    @JvmStatic
    fun logFailure(t: Throwable, message: StringBuilder, tag: String) = logError(t, message, tag)

    @JvmStatic
    fun logWithMessage(t: Throwable, message: StringBuilder, tag: String) = logError(t, message, tag)

    @JvmStatic
    fun logThrowable(t: Throwable, message: StringBuilder, tag: String) = logError(t, message, tag)

    @JvmStatic
    fun logCallFailure(t: Throwable, message: StringBuilder, tag: String) = logError(t, message, tag)

    @JvmStatic
    fun logInvokeFailure(t: Throwable, message: StringBuilder, tag: String) = logError(t, message, tag)

    @JvmStatic
    fun logException(t: Throwable, message: StringBuilder, tag: String) = logError(t, message, tag)

    @JvmStatic
    fun logUnavailable(t: Throwable, message: StringBuilder, tag: String) = logError(t, message, tag)

    // ---- message builders ----

    /** [prefix] followed by [value] in decimal. */
    @JvmStatic
    fun joinNumber(value: Int, prefix: String): String = prefix + value

    @JvmStatic
    fun formatWithInt(value: Int, prefix: String): String = prefix + value

    @JvmStatic
    fun formatWithValue(value: Int, prefix: String): String = prefix + value

    /** Appends [value] and [suffix] to [builder] and returns its content. */
    @JvmStatic
    fun appendBoolean(builder: StringBuilder, value: Boolean, suffix: String): String =
        builder.append(value).append(suffix).toString()

    @JvmStatic
    fun concatInt(prefix: String, value: Int, suffix: String): StringBuilder =
        StringBuilder(prefix).append(value).append(suffix)

    @JvmStatic
    fun newBuilder(prefix: String, value: Int, suffix: String): StringBuilder =
        StringBuilder(prefix).append(value).append(suffix)

    @JvmStatic
    fun buildIndexedMessage(prefix: String, value: Int, suffix: String): StringBuilder =
        StringBuilder(prefix).append(value).append(suffix)

    @JvmStatic
    fun builderOf(prefix: String, value: String?, suffix: String): StringBuilder =
        StringBuilder(prefix).append(value).append(suffix)

    @JvmStatic
    fun buildFields(label1: String, value1: Int, label2: String, value2: Int, label3: String): StringBuilder =
        StringBuilder(label1).append(value1).append(label2).append(value2).append(label3)
}
