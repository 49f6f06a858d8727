/*
 * Holds the data for one permission tip: its prefs key, permissions, rationale permission and
 * three string resources.
 */
package app.launcher.ui

data class PermissionTipSpec(
    val prefsKey: String,
    val permissions: List<String>,
    val rationalePermission: String,
    val titleRes: Int,
    val messageRes: Int,
    val openSettingsRes: Int
)

typealias PermissionTip = PermissionTipSpec
