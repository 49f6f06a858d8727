/*
 * Pairs a Runnable with a String tag that labels it.
 */
package app.boot

data class TaggedRunnable(
    val tag: String,
    val runnable: Runnable
)
