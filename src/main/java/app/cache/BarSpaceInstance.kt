/*
 * Immutable value pairing an id with a width, where spaceId just returns id.
 */
package app.cache

/** 导航栏空白占位实例：[id] 与宽度 [widthDp]。 */
internal data class BarSpaceInstance(
    val id: String,
    val widthDp: Int,
) {
    val spaceId: String get() = id
}
