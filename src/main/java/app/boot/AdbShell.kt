package app.boot

/** Older name of [AdbExecutor]: `AdbShell.runCommand(filesDir, key, cmds)`. */
typealias AdbShell = AdbExecutor
