/*
 * Holds the fixed option lists of the condition picker and maps a tab index to its trigger kind,
 * values and display labels. kindOf clamps the index, so tab 7 reads as TRUNK and -1 as
 * GEAR_ENTER. valuesOf and labels follow the same clamped kind, so a value and its label share one
 * position, which ConditionSelection and ConditionToggle rely on when they work by index.
 */
package app.solvivia

import android.content.Context
import com.fenvevia.qiangu.launcher.R

/**
 * Options of the condition picker, one tab per trigger kind in DoorKind order: gears P..S, speed
 * thresholds 10..120 km/h rising then falling, each door opened then closed, trunk opened/closed.
 */
object ConditionOptions {
    val gears: List<Int> = listOf(1, 2, 3, 4, 5, 6)
    /**
     * Twelve rising thresholds (10, 20 … 120) come first, then the same twelve falling, so index
     * 12 is SpeedCondition(10, false).
     */
    val speeds: List<SpeedCondition> =
        (10..120 step 10).map { SpeedCondition(it, true) } + (10..120 step 10).map { SpeedCondition(it, false) }
    val doors: List<PositionCondition> =
        listOf(DoorConfig.LEFT_FRONT, DoorConfig.RIGHT_FRONT, DoorConfig.LEFT_REAR, DoorConfig.RIGHT_REAR)
            .flatMap { listOf(PositionCondition(it, true), PositionCondition(it, false)) }
    val trunk: List<PositionCondition> =
        listOf(PositionCondition(DoorConfig.TRUNK, true), PositionCondition(DoorConfig.TRUNK, false))

    fun kindOf(group: Int): DoorKind = DoorKind.entries[group.coerceIn(0, DoorKind.entries.size - 1)]

    fun valuesOf(group: Int): List<Any> = when (kindOf(group)) {
        DoorKind.GEAR_ENTER -> gears
        DoorKind.SPEED -> speeds
        DoorKind.DOOR -> doors
        DoorKind.TRUNK -> trunk
    }

    fun labels(context: Context, group: Int): List<String> = when (kindOf(group)) {
        DoorKind.GEAR_ENTER -> gears.map {
            // Gear 1 reads character 1 of the string, 'P', and gear 6 reads 'S'; an index past the
            // end would give '?'.
            context.getString(R.string.vehicle_rule_gear_format, "?PRNDMS".getOrElse(it) { '?' }.toString())
        }
        DoorKind.SPEED -> speeds.map {
            context.getString(if (it.above) R.string.vehicle_rule_speed_above else R.string.vehicle_rule_speed_below, it.speed)
        }
        DoorKind.DOOR -> doors.map { SeatLevels.formatPosition(context, it) }
        DoorKind.TRUNK -> trunk.map { SeatLevels.formatPosition(context, it) }
    }
}
