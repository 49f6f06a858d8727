package app.boot

/** The two saved navigation destinations of the desktop's quick buttons. */
enum class NavDestination {
    HOME,
    COMPANY,
}
