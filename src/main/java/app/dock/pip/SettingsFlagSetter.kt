/*
 * Stores a push result as the engine's ready flag. A non-Boolean argument throws.
 */
package app.dock.pip

// 把均衡推送结果写回 EqualizerEngine.ready。
object SettingsFlagSetter : (Any?) -> Any {
    override fun invoke(p: Any?): Any {
        EqualizerEngine.ready = p as Boolean
        return Unit
    }
}
