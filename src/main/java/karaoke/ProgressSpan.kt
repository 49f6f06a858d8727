package karaoke

/**
 * The part of a word being sung: characters before [fullEnd] are done, the one up to [partialEnd]
 * is [partialFraction] done.
 */
data class ProgressSpan(val fullEnd: Int, val partialEnd: Int, val partialFraction: Float) {
    val startOffset: Int get() = fullEnd
    val endOffset: Int get() = partialEnd
    val fraction: Float get() = partialFraction

    companion object {
        @JvmField
        val NONE = ProgressSpan(0, 0, 0f)
    }
}
