package app.callback

/** A callback that takes two values and returns a value (often Unit). */
typealias AcAction = (Any?, Any?) -> Any?
