package app.launcher.ui

/** The system-bar visibility helper is AdbConnectController built with kind 1 (Handler and refresh task). */
typealias SystemUiVisibilityHelper = AdbConnectController
