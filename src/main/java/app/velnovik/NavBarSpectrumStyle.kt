package app.velnovik

/** Where the nav-bar spectrum is drawn; [value] is what "nav_bar_spectrum_style" stores. */
enum class NavBarSpectrumStyle(val value: Int) {
    STRIP_LTR(0),
    STRIP_RTL(1),
    STRIP_CENTER(2),
    SIDE_LEFT(3),
    SIDE_RIGHT(4),
    SIDE_BOTH(5);

    /** Drawn as a strip along the bottom of the nav bar. */
    fun isStrip(): Boolean = this == STRIP_LTR || this == STRIP_RTL || this == STRIP_CENTER

    fun isLeftSide(): Boolean = this == SIDE_LEFT || this == SIDE_BOTH

    fun isRightSide(): Boolean = this == SIDE_RIGHT || this == SIDE_BOTH

    companion object {
        fun fromValue(value: Int): NavBarSpectrumStyle = entries.firstOrNull { it.value == value } ?: STRIP_LTR
    }
}
