package app.launcher.control

/** Which page of the click-sound settings card is shown. */
enum class NavTarget {
    MAIN,
    FILES,
}
