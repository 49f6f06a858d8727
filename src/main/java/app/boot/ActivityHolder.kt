package app.boot

/** The live desktop activity holder is [app.ActivityHolder]. */
typealias ActivityHolder = app.ActivityHolder
