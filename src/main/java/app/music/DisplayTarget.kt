package app.music

/** Where a now-playing listener shows the hub's snapshot. */
enum class DisplayTarget {
    NavBar,
    StatusBar,
    Desktop,
    Spectrum,
}
