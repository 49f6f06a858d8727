package app.solvivia

/** 仅停车执行的规则在 P 挡以外被跳过时排队保存的触发。 */
sealed class RuleTrigger

/** 挡位触发：只记下触发过。 */
object GearTrigger : RuleTrigger()

/** 车速触发：只记下触发过。 */
object SpeedTrigger : RuleTrigger()
