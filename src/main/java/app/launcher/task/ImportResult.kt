/*
 * Holds an imported item's name and duration in milliseconds; toString labels it ImportOk.
 */
package app.launcher.task

data class ImportResult(
    val name: String,
    val durationMs: Long
) {
    override fun toString(): String = "ImportOk(name=$name, durationMs=$durationMs)"
}
