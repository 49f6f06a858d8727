package app.boot

/** The nav bar's refresh after the screen turns on is [NavUpdateTask]'s layout refresh. */
typealias NavBarRecoverTask = NavUpdateTask
