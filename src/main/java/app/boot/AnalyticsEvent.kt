package app.boot

/** Launcher screens and pickers that [Analytics] records as opened. */
enum class AnalyticsEvent { AppList, Settings, MusicAppPicker, NavAppPicker, ShortcutPicker, NavHideWhitelist }
