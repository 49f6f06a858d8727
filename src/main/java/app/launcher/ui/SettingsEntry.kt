package app.launcher.ui

/** A settings entry to open is one page of the settings hub. */
typealias SettingsEntry = HubType
