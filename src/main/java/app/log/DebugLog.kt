package app.log

/** The debug-channel name some callers use for [Logger]. */
typealias DebugLog = Logger
