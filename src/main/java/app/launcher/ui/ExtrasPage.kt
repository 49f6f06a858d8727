package app.launcher.ui

/** A detail page opened from the extras list of the settings hub. */
enum class ExtrasPage {
    BatteryHealth,
    Equalizer,
    Lyric
}
