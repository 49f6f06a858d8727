package app.callback

/** A callback that takes one value and returns a value (often Unit). */
typealias ResultCallback = (Any?) -> Any?
