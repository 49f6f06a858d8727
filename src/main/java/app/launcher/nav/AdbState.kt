package app.launcher.nav

/** The local ADB link as the status icons show it. */
enum class AdbState {
    ON,
    CONNECTING,
    OFF,
}
