package app.solvivia

/** 编辑对话框里正在编辑的规则。 */
class ActionDraft(
    var delaySeconds: Int = 0,
    var id: String = "",
    var name: String = "",
    var gears: MutableList<Int> = ArrayList(),
    var speeds: MutableList<SpeedCondition> = ArrayList(),
    var positions: MutableList<PositionCondition> = ArrayList(),
    var actions: MutableList<ActionItem> = ArrayList(),
    var kind: DoorKind? = null,
    var enabled: Boolean = true,
    var inverse: Boolean = false,
    var optionOne: Boolean = false,
    var optionTwo: Boolean = false,
    var optionThree: Boolean = false,
    var optionFour: Boolean = false,
) {
    /** The draft's actions, as the edit dialog's rows name them. */
    val items: MutableList<ActionItem> get() = actions
}
