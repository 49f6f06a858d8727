package app.insets

/** The desktop's insets listener is the shared desktop change listener (kind 5). */
typealias DesktopChangeListener = app.desktop.DesktopChangeListener
