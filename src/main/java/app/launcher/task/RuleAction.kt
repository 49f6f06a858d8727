/*
 * Rule action whose integer argument means different things by kind. For ring it is a raw resource
 * loaded into a MediaPlayer target. For gear it is the gear passed to SolviViaEngine.tryExecute.
 * Otherwise it only appears in the reason text. The target must match the kind, or the cast throws
 * ClassCastException.
 */
package app.launcher.task

import android.content.Context
import android.media.MediaPlayer
import app.solvivia.DoorLiveState
import app.solvivia.SolviViaEngine

class RuleAction(
    private val context: Context,
    private val rawResId: Int,
    private val kind: Int
) : (Any?) -> Unit {

    override fun invoke(target: Any?) {
        when (kind) {
            KIND_RING -> {
                target as MediaPlayer
                val afd = context.resources.openRawResourceFd(rawResId)
                    ?: error("raw missing")
                target.setDataSource(afd.fileDescriptor, afd.startOffset, afd.length)
                // The descriptor can be closed once setDataSource returns, because the player has
                // already taken what it needs.
                afd.close()
            }
            KIND_GEAR -> {
                target as DoorLiveState
                SolviViaEngine.tryExecute(
                    context,
                    target,
                    requireGear = rawResId,
                    reason = "gear rule=${target.id}",
                    doorEdge = null
                )
            }
            else -> {
                // Speed rules pass no required gear, so any gear is accepted.
                target as DoorLiveState
                SolviViaEngine.tryExecute(
                    context,
                    target,
                    requireGear = null,
                    reason = "speed rule=${target.id} ${rawResId}",
                    doorEdge = null
                )
            }
        }
    }

    private companion object {
        const val KIND_RING = 0
        const val KIND_GEAR = 1
    }
}
