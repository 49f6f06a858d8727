package app.solvivia

import android.util.Log
import com.fenvevia.qiangu.launcher.gearbox.GearboxStateBus

/**
 * Gear trigger: on a change into a gear, every enabled gear rule listing that gear is tried with
 * that gear required; entering P also flushes the park-only rules queued meanwhile.
 */
object GearEdgeNotifier : GearboxStateBus.GearListener {
    private const val GEAR_PARK = 1

    override fun onGearChanged(previous: Int, current: Int) {
        val context = SolviViaEngine.appContext ?: return
        // An unread gear, or no change, triggers nothing.
        if (current < 0 || current == previous) {
            return
        }
        SolviViaEngine.executor.execute {
            if (current == GEAR_PARK) {
                SolviViaEngine.runQueuedRules(context)
            }
            val rules = BuiltinRules.buildRules(context).filter {
                it.enabled && it.kind == DoorKind.GEAR_ENTER && current in it.gears
            }
            for (rule in rules) {
                Log.i("SolviViaEng", "gear $previous->$current rule=" + rule.id)
                SolviViaEngine.tryExecute(context, rule, current, "gear $current", null)
            }
        }
    }
}
