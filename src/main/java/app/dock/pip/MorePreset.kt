/*
 * Pairs a preset key and title resource with its band levels.
 */
package app.dock.pip

data class MorePreset(
    val key: String,
    val titleRes: Int,
    val levels: IntArray
)
