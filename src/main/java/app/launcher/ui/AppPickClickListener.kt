/*
 * Handles a tap on an app row by marking picked, passing the entry's activity info to onSelect,
 * then closing the dialog.
 */
package app.launcher.ui

import android.view.View
import android.widget.AdapterView
import kotlin.jvm.internal.Ref

class AppPickClickListener(
    val adapter: AppListAdapter,
    val picked: Ref.BooleanRef,
    val onSelect: (Any?) -> Any?,
    val dialog: AppDialog?,
) : AdapterView.OnItemClickListener {
    override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        // A position outside the list returns early, so picked stays unchanged.
        val entry = adapter.items.getOrNull(position) ?: return
        picked.element = true
        onSelect(entry.info.activityInfo)
        dialog?.dismiss()
    }
}
