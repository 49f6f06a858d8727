/*
 * Fires speed rules only on a rising edge. Each reading stores every rule's match result in
 * speedStates and queues a RuleTriggerTask when the stored value goes from false to true.
 */
package app.solvivia

import android.util.Log
import com.fenvevia.qiangu.launcher.instrumentnav.RuleTriggerTask

object SpeedEdgeNotifier {
    fun onSpeedChanged(speed: Int) {
        val context = SolviViaEngine.appContext ?: return
        if (speed == -1) {
            return
        }
        val speedRules = SolviViaEngine.speedRules(context)
        if (speedRules.isEmpty()) {
            return
        }
        var index = 0
        while (index < speedRules.size) {
            val rule = speedRules.get(index)
            val matches = rule.matchesSpeed(speed)
            val previous = SolviViaEngine.speedStates.put(rule.id, matches)
            // A rule's first reading finds no previous state and never fires. For example,
            // readings of false then true trigger once, while a first reading of true does not.
            if (previous != null && !previous && matches) {
                val ruleId = rule.id
                Log.i("SolviViaEng", "speed " + speed + " km/h edge rule=" + ruleId)
                SolviViaEngine.executor.execute(RuleTriggerTask(context, ruleId, speed, 3))
            }
            index++
        }
        val liveIds = ArrayList<String>(speedRules.size)
        for (rule2 in speedRules) {
            liveIds.add(rule2.id)
        }
        val keepIds = liveIds.toHashSet()
        // 去掉已不在规则列表中的速度状态。
        SolviViaEngine.speedStates.keys.removeAll { it !in keepIds }
    }
}
