package app.result

/** Results that are not a plain success or failure. */
object ResultValues {
    /** The work could not be done the usual way and a fallback is to be used. */
    @JvmField val FALLBACK: Any = Fallback

    private object Fallback {
        override fun toString(): String = "FALLBACK"
    }
}
