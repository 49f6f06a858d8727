package app.launcher.ui

/** The hub's receive-panel opener handed to the nav panel (PermissionResultHandler mode 1). */
typealias AdbStateListener = PermissionResultHandler
