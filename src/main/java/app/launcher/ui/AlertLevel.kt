package app.launcher.ui

/** The icon a prompt dialog shows: info, warning, or none (ERROR and NONE show no icon). */
enum class AlertLevel {
    INFO,
    WARNING,
    ERROR,
    NONE
}

typealias MessageLevel = AlertLevel

typealias DialogTone = AlertLevel
