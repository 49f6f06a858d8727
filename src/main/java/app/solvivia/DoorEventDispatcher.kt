/*
 * Turns door events into rule tasks on the engine executor, and does nothing until
 * SolviViaEngine.appContext is set. In reset mode, the door and open arguments are ignored and
 * every entry of pendingStates is replayed as a LauncherTask2. Otherwise the door is mapped to a
 * DoorConfig and a kind. Each rule from doorRules that has that kind and matches the door and edge
 * gets its own LauncherTask.
 */
package app.solvivia

import android.util.Log
import app.cynetor.VehicleDoor
import java.util.ArrayList
import app.localmusic.LauncherTask2
import app.pip.LauncherTask

object DoorEventDispatcher {
    fun dispatchDoorEvent(door: VehicleDoor, open: Boolean, reset: Boolean) {
        val context = SolviViaEngine.appContext ?: return
        // reset=true：为每个待处理的门状态各派发一个任务。
        if (reset) {
            val pending = SolviViaEngine.pendingStates
            if (pending.isEmpty()) {
                return
            }
            val safeContext = context.getApplicationContext()
            // Entries are copied first, so the loop does not walk pendingStates while queued tasks
            // run on the executor.
            val snapshot = ArrayList<Pair<String, DoorEdge>>(pending.entries.size)
            for (entry in pending.entries) {
                snapshot.add(Pair(entry.key, entry.value))
            }
            var index = 0
            while (index < snapshot.size) {
                val entry2 = snapshot.get(index)
                val ruleId: String = entry2.component1()
                val doorEdge: DoorEdge = entry2.component2()
                SolviViaEngine.executor.execute(LauncherTask2(safeContext, ruleId, doorEdge, 28))
                index++
            }
            return
        }
        // The when is exhaustive over VehicleDoor, so any new door value must be mapped here for
        // the code to compile.
        val pendingDoor = when (door) {
            VehicleDoor.LEFT_FRONT -> DoorConfig.LEFT_FRONT
            VehicleDoor.RIGHT_FRONT -> DoorConfig.RIGHT_FRONT
            VehicleDoor.LEFT_REAR -> DoorConfig.LEFT_REAR
            VehicleDoor.RIGHT_REAR -> DoorConfig.RIGHT_REAR
            VehicleDoor.TRUNK -> DoorConfig.TRUNK
        }
        // Rules are filtered by kind as well as door, so a trunk edge only reaches TRUNK rules and
        // a door edge only reaches DOOR rules.
        val kind = if (pendingDoor == DoorConfig.TRUNK) {
            DoorKind.TRUNK
        } else {
            DoorKind.DOOR
        }
        val rules = SolviViaEngine.doorRules(context)
        // The list is created only on the first match, so with no matches nothing is logged or
        // queued.
        var matchedRules: MutableList<VehicleRule>? = null
        var index = 0
        while (index < rules.size) {
            val rule = rules.get(index)
            if (rule.kind == kind && rule.matchesDoor(pendingDoor, open)) {
                if (matchedRules == null) {
                    matchedRules = ArrayList()
                }
                matchedRules.add(rule)
            }
            index++
        }
        if (matchedRules != null && matchedRules.isNotEmpty()) {
            Log.i("SolviViaEng", "door " + pendingDoor.label + " open=" + open + ", " + matchedRules.size + " rule(s)")
            index = 0
            while (index < matchedRules.size) {
                val matchedRule = matchedRules.get(index)
                val ruleId2 = matchedRule.id
                val kind2 = kind
                val pendingDoor2 = pendingDoor
                SolviViaEngine.executor.execute(LauncherTask(context, ruleId2, kind2, pendingDoor2, open))
                index++
            }
        }
    }
}
