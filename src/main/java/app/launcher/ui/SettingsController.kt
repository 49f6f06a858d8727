package app.launcher.ui

/** The settings callbacks' controller is the settings hub. */
typealias SettingsController = DeskPanelController
