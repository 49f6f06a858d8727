package app.callback

/** A callback that takes nothing and returns a value (often Unit). */
typealias ValueProvider = () -> Any?
