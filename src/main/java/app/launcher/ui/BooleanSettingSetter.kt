/*
 * Applies a Boolean result to the activity's music cover controller. Kind 0 sets its hidden flag
 * and any other kind sets its suspended flag.
 */
package app.launcher.ui

class BooleanSettingSetter(
    val owner: DesktopAppearanceController,
    val kind: Int,
) : (Any?) -> Unit {

    /**
     * Same as the primary constructor, with the arguments in the opposite order.
     */
    constructor(kind: Int, owner: DesktopAppearanceController) : this(owner, kind)

    override fun invoke(`$result`: Any?) {
        when (kind) {
            0 -> {
                val enabled = `$result` as Boolean
                // Setting true only takes effect while the activity UI is active. False is applied
                // even when the UI is inactive.
                if (!enabled || owner.activity.isUiActive()) {
                    val state = owner.activity.musicCoverController()
                    if (state.hidden != enabled) {
                        // Read before the flag changes, so setPlaying gets the suspended state
                        // from before this update. Nothing happens if the flag already holds the
                        // value.
                        val wasPlaying = state.isSuspended()
                        state.hidden = enabled
                        state.setPlaying(wasPlaying)
                    }
                }
            }
            else -> {
                val enabled = `$result` as Boolean
                if (!enabled || owner.activity.isUiActive()) {
                    val state = owner.activity.musicCoverController()
                    if (state.suspended != enabled) {
                        val wasPlaying = state.isSuspended()
                        state.suspended = enabled
                        state.setPlaying(wasPlaying)
                    }
                }
            }
        }
    }
}
