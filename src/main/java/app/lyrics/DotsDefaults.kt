package app.lyrics

/** One dot's look: its alpha and its scale of the full radius. */
data class CharStyle(val alpha: Float, val scale: Float)

object DotsDefaults {
    /** No dots shown. */
    val hidden = DotsState(false, emptyList(), 1f)
}
