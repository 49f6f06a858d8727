/*
 * Immutable value pairing a title and icon resource with an action.
 */
package app.launcher.ui

data class ExtrasEntry(
    val title: String,
    val iconRes: Int,
    val action: AppUtils
)
