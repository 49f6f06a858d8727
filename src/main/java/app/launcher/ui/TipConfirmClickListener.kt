/*
 * On confirm, stores true under the tip's prefsKey in the launcher preferences, removes the
 * related tips from pending and asks the owner for the tip at index + 1.
 */
package app.launcher.ui

import android.content.DialogInterface

internal class TipConfirmClickListener(
    private val owner: DeskPanelController,
    private val tip: PermissionTip,
    private val pending: MutableList<PermissionTip>,
    private val related: ArrayList<PermissionTip>,
    private val tips: List<PermissionTip>,
    private val index: Int,
    private val onDone: (Boolean) -> Unit
) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        owner.activity.launcherPrefs().edit().putBoolean(tip.prefsKey, true).apply()
        pending.removeAll(related.toSet())
        owner.requestMissingPermissions(pending, tips, index + 1, onDone)
    }
}
