package app.launcher.ui

/** Which system bar an item or spacer belongs to; the ordinal picks the store (0 nav, 1 status). */
enum class BarType {
    NAV_BAR,
    STATUS_BAR
}

typealias BarKind = BarType
