/*
 * Looks up the rule by id and, if it exists, passes it to the engine with a speed description
 * built from value. A missing rule ends the run quietly, and kind is never read.
 */
package com.fenvevia.qiangu.launcher.instrumentnav

import android.content.Context
import app.solvivia.SolviViaEngine

/**
 * 自动规则的一次触发，在规则引擎线程上跑：按 id 找到规则后交给 [SolviViaEngine.tryExecute]。
 * [kind] 3 是车速越过门限（[value] 为车速 km/h）。
 */
class RuleTriggerTask(
    private val context: Context,
    private val ruleId: String,
    private val value: Int,
    @Suppress("unused") private val kind: Int,
) : Runnable {
    override fun run() {
        val rule = SolviViaEngine.findRule(context, ruleId) ?: return
        SolviViaEngine.tryExecute(context, rule, null, "speed $value km/h", null)
    }
}
