package app.launcher.ui

/** The shared permission lambdas (phone state, ...) are read through this name in the hub code. */
typealias SourceFilter = PermissionLambda
