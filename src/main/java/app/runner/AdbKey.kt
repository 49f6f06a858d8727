package app.runner

/** The background runner of the nav-bar status panel (kind 24: reads the chip name once). */
typealias AdbKey = tasks.AcIntReader
