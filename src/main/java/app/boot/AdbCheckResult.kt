package app.boot

/** Outcome of checking the local ADB channel ([AdbExecutor]); reported as "adb-<name>". */
enum class AdbCheckResult {
    /** A signed-in connection is held. */
    CONNECTED,

    /** adbd takes connections but this app is not signed in yet. */
    UNAUTHORIZED,

    /** adbd does not answer on 127.0.0.1. */
    UNREACHABLE,
}
