package app.launcher.ui

/**
 * A secondary display surface that [ConditionalDisplayAction] updates: whether it has started,
 * and the region (left, top, right, bottom) it shows with its muted and looping playback flags.
 */
interface DisplayController {
    val started: Boolean

    fun updateGauges(left: Int, top: Int, right: Int, bottom: Int, muted: Boolean, looping: Boolean)
}
