package app.boot

/** The two system bars the launcher can cover or hide. */
enum class SystemBarType { STATUS_BAR, NAV_BAR }
