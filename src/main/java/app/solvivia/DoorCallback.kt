package app.solvivia

import android.content.Context
import android.util.Log

/**
 * Runs a door or trunk rule for one door edge. A rule whose conditions must all hold is checked
 * against the current door states first; while a door is still unread the edge is kept in
 * pendingStates until the door states are replayed.
 */
class DoorCallback(
    private val ruleId: String,
    private val door: DoorConfig,
    private val open: Boolean,
    private val context: Context,
) : (VehicleRule) -> Unit {
    override fun invoke(rule: VehicleRule) {
        val reason = "door " + door.label + " open=" + open
        if (rule.needsStatusCheck) {
            val status = SolviViaEngine.evaluateMatch(rule)
            if (!status.matched) {
                if (status.pending) {
                    SolviViaEngine.pendingStates[ruleId] = DoorEdge(door, open)
                    Log.i("SolviViaEng", "door all-match unread, pending rule=$ruleId")
                }
                return
            }
        }
        SolviViaEngine.pendingStates.remove(ruleId)
        SolviViaEngine.tryExecute(context, rule, null, reason, Pair(door, open))
    }
}
