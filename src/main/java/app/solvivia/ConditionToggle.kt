/*
 * Maps a toggled grid index back to its option value, then adds it to or removes it from the set
 * of that tab's kind, so the per-kind sets always mirror the grid.
 */
package app.solvivia

/** Adds or removes a toggled option of a condition tab in that kind's set. */
class ConditionToggle(
    private val gears: MutableSet<Int>,
    private val speeds: MutableSet<SpeedCondition>,
    private val doorPositions: MutableSet<PositionCondition>,
    private val trunkPositions: MutableSet<PositionCondition>,
) : (Int, Int, Boolean) -> Unit {
    override fun invoke(group: Int, index: Int, selected: Boolean) {
        // An index outside the tab's list is ignored. The casts below hold because valuesOf gives
        // Ints for GEAR_ENTER, SpeedConditions for SPEED, and PositionConditions for DOOR and
        // TRUNK.
        val value = ConditionOptions.valuesOf(group).getOrNull(index) ?: return
        when (ConditionOptions.kindOf(group)) {
            DoorKind.GEAR_ENTER -> if (selected) gears.add(value as Int) else gears.remove(value as Int)
            DoorKind.SPEED -> if (selected) speeds.add(value as SpeedCondition) else speeds.remove(value as SpeedCondition)
            DoorKind.DOOR -> if (selected) doorPositions.add(value as PositionCondition) else doorPositions.remove(value as PositionCondition)
            DoorKind.TRUNK -> if (selected) trunkPositions.add(value as PositionCondition) else trunkPositions.remove(value as PositionCondition)
        }
    }
}
