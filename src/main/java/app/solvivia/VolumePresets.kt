/*
 * Maps volume action types to percentages in steps of ten, with kinds giving the ten nonzero
 * levels in ascending order.
 */
package app.solvivia

/**
 * 把音量枚举映射到百分比。
 */
object VolumePresets {
    /**
     * Ten levels from 10 to 100. VOLUME_PCT_0 is not in this list, though percentOf still
     * maps it to 0.
     */
    val kinds: List<ActionType> = listOf(
        ActionType.VOLUME_PCT_10,
        ActionType.VOLUME_PCT_20,
        ActionType.VOLUME_PCT_30,
        ActionType.VOLUME_PCT_40,
        ActionType.VOLUME_PCT_50,
        ActionType.VOLUME_PCT_60,
        ActionType.VOLUME_PCT_70,
        ActionType.VOLUME_PCT_80,
        ActionType.VOLUME_PCT_90,
        ActionType.VOLUME_PCT_100,
    )

    /**
     * Returns null for any ActionType outside the eleven VOLUME_PCT values, so callers must handle
     * a non-volume action. VOLUME_PCT_0 yields 0, not null.
     */
    fun percentOf(kind: ActionType): Int? = when (kind) {
        ActionType.VOLUME_PCT_0 -> 0
        ActionType.VOLUME_PCT_10 -> 10
        ActionType.VOLUME_PCT_20 -> 20
        ActionType.VOLUME_PCT_30 -> 30
        ActionType.VOLUME_PCT_40 -> 40
        ActionType.VOLUME_PCT_50 -> 50
        ActionType.VOLUME_PCT_60 -> 60
        ActionType.VOLUME_PCT_70 -> 70
        ActionType.VOLUME_PCT_80 -> 80
        ActionType.VOLUME_PCT_90 -> 90
        ActionType.VOLUME_PCT_100 -> 100
        else -> null
    }
}
