package app.solvivia

/**
 * 一条车辆联动规则：触发条件（挡位、车速或门）、动作和四个选项。
 * inverse 为真时多个条件须全部成立，否则任一成立即触发。
 */
data class VehicleRule(
    val id: String = "",
    val name: String = "",
    val kind: DoorKind = DoorKind.GEAR_ENTER,
    val gears: List<Int> = emptyList(),
    val speeds: List<SpeedCondition> = emptyList(),
    val positions: List<PositionCondition> = emptyList(),
    val actions: List<ActionItem> = emptyList(),
    val enabled: Boolean = true,
    val inverse: Boolean = false,
    val delaySeconds: Int = 0,
    val optionOne: Boolean = false,
    val optionTwo: Boolean = false,
    val optionThree: Boolean = false,
    val optionFour: Boolean = false,
) {
    /** 每次行程只执行一次。 */
    val once: Boolean get() = optionOne

    /** 只在 P 挡执行，其他挡位时排队到进入 P 挡。 */
    val parkOnly: Boolean get() = optionTwo

    /** 执行前弹窗确认。 */
    val confirm: Boolean get() = optionThree

    /** 执行时提示。 */
    val notify: Boolean get() = optionFour

    /** 多个门条件须全部成立：边沿到来时再逐项核对门的当前状态。 */
    val needsStatusCheck: Boolean get() = inverse && positions.size > 1

    /** 全部满足模式下核对的门条件，key 为门位置名。 */
    val conditions: List<Condition> get() = positions.map { Condition(it.position.name, it.active) }

    fun conditionCount(): Int = when (kind) {
        DoorKind.GEAR_ENTER -> gears.size
        DoorKind.SPEED -> speeds.size
        DoorKind.DOOR, DoorKind.TRUNK -> positions.size
    }

    fun actionTypes(): List<ActionType> = actions.map { it.kind }

    fun matchesSpeed(kmh: Int): Boolean {
        if (speeds.isEmpty()) return false
        return if (inverse) speeds.all { it.matches(kmh) } else speeds.any { it.matches(kmh) }
    }

    fun matchesDoor(door: DoorConfig, open: Boolean): Boolean =
        positions.any { it.position == door && it.active == open }

    /** The rule's id, the key the engine's state maps use. */
    val key: String get() = id

    fun covers(door: DoorConfig, open: Boolean): Boolean = matchesDoor(door, open)

    fun matches(door: DoorConfig, open: Boolean): Boolean = matchesDoor(door, open)
}
