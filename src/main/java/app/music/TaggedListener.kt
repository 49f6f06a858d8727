/*
 * Pairs a listener with an audience so that equality and hashing use both. The same listener
 * registered for two audiences therefore counts as two distinct entries.
 */
package app.music

/**
 * A [MusicListener] together with the [DisplayTarget] audience it was registered for.
 */
internal class TaggedListener(
    val listener: MusicListener,
    val audience: DisplayTarget,
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is TaggedListener) return false
        if (audience != other.audience) return false
        if (listener != other.listener) return false
        return true
    }

    /**
     * The hash combines the same two fields that equals compares.
     */
    override fun hashCode(): Int = audience.hashCode() * 31 + listener.hashCode()

    override fun toString(): String = "TaggedListener(audience=$audience, listener=$listener)"
}
internal typealias ListenerEntry = TaggedListener
