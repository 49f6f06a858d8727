/*
 * Handles a permission-tip dialog button by removing the related tips from pending and asking the
 * owner for the tip at index + 1, passing onDone along. The two public constructors take the same
 * types in different orders, and the one called selects kind. Only K_TIP_OPEN_SETTINGS opens app
 * settings first.
 */
package app.launcher.ui

import android.content.DialogInterface

internal class PendingTipClickListener private constructor(
    private val owner: DeskPanelController,
    private val pending: MutableList<PermissionTip>,
    private val related: List<PermissionTip>,
    private val tips: List<PermissionTip>,
    private val index: Int,
    private val onDone: (Boolean) -> Unit,
    private val kind: Int
) : DialogInterface.OnClickListener {

    /**
     * Owner first: opens app settings before moving on.
     */
    constructor(
        owner: DeskPanelController,
        pending: MutableList<PermissionTip>,
        related: ArrayList<PermissionTip>,
        tips: List<PermissionTip>,
        index: Int,
        onDone: (Boolean) -> Unit
    ) : this(owner, pending, related, tips, index, onDone, K_TIP_OPEN_SETTINGS)

    /**
     * Pending list first: moves on without opening settings.
     */
    constructor(
        pending: MutableList<PermissionTip>,
        related: ArrayList<PermissionTip>,
        owner: DeskPanelController,
        tips: List<PermissionTip>,
        index: Int,
        onDone: (Boolean) -> Unit
    ) : this(owner, pending, related, tips, index, onDone, K_PENDING_PROCESS)

    override fun onClick(dialog: DialogInterface?, which: Int) {
        when (kind) {
            K_TIP_OPEN_SETTINGS -> {
                owner.openAppSettings()
                // Removes every pending entry equal to any related tip, shrinking the caller's
                // list in place.
                pending.removeAll(related.toSet())
                owner.requestMissingPermissions(pending, tips, index + 1, onDone)
            }
            else -> {
                pending.removeAll(related.toSet())
                owner.requestMissingPermissions(pending, tips, index + 1, onDone)
            }
        }
    }

    companion object {
        const val K_TIP_OPEN_SETTINGS = 0
        const val K_PENDING_PROCESS = 1
    }
}
