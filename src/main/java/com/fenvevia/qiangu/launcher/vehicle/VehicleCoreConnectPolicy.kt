package com.fenvevia.qiangu.launcher.vehicle

/** How a channel reaches the core for IPC reads: SHELL starts the shell core, LIGHT only connects. */
enum class VehicleCoreConnectPolicy {
    SHELL,
    LIGHT,
}
