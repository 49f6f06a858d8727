package app.launcher.nav

/** The nav-bar accessibility service as the status icons show it. */
enum class AccessibilityState {
    ON,
    CONNECTING,
    OFF,
}
