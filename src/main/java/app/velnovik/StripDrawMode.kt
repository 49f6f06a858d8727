package app.velnovik

/** How the strip view grows with the level: from the left, from the right, or from the centre out. */
enum class StripDrawMode {
    STRIP_BOTTOM_LTR,
    STRIP_BOTTOM_RTL,
    STRIP_BOTTOM_CENTER,
}
