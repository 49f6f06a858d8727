/*
 * Turns a tab's selected values back into option indices so the picker can mark its grid.
 */
package app.solvivia

/** Which options of a condition tab are selected, read from the per-kind sets. */
class ConditionSelection(
    private val gears: MutableSet<Int>,
    private val speeds: MutableSet<SpeedCondition>,
    private val doorPositions: MutableSet<PositionCondition>,
    private val trunkPositions: MutableSet<PositionCondition>,
) : (Int) -> Iterable<Int> {
    override fun invoke(group: Int): Iterable<Int> {
        val selected: Set<Any> = when (ConditionOptions.kindOf(group)) {
            DoorKind.GEAR_ENTER -> gears
            DoorKind.SPEED -> speeds
            DoorKind.DOOR -> doorPositions
            DoorKind.TRUNK -> trunkPositions
        }
        // An index counts as selected when the value at that position is in the kind's set; speed
        // index 12 is selected when speeds holds SpeedCondition(10, false), since data-class
        // equality compares the fields.
        return ConditionOptions.valuesOf(group).indices.filter { ConditionOptions.valuesOf(group)[it] in selected }
    }
}
