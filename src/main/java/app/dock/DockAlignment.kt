package app.dock

/** Where the desktop dock's cards sit (stored as "left"/"center"/"right"). */
enum class DockAlignment {
    LEFT,
    CENTER,
    RIGHT,
}
