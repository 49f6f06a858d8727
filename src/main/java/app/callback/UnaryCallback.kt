package app.callback

/** A callback that takes one value and returns a value, as [ResultCallback]. */
typealias UnaryCallback = (Any?) -> Any?
