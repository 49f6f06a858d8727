package app.cynetor

/** Pages of the door-warning settings panel. */
enum class CyneTorScreen {
    MAIN,
    EVENTS,
    FILES,
}
