package app.launcher.ui

/** The storage a file row or root lives on, shown as a short badge; internal storage shows none. */
enum class BadgeType(val label: String?) {
    NONE(null),
    SD("SD"),
    USB("USB")
}
