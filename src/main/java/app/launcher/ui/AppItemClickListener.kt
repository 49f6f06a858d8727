package app.launcher.ui

import android.content.Context
import android.content.pm.ResolveInfo
import android.view.View
import app.launcher.nav.AppListAdapter
import app.launcher.nav.AppViewHolder
import app.launcher.nav.NavHideWhitelist

/**
 * Kind 4, a row of the nav-bar app list: the row's action button puts the app on or takes it off
 * the list of apps that keep the nav bar hidden; a tap anywhere else picks the app.
 */
class AppItemClickListener(
    val adapter: AppListAdapter,
    val packageName: String,
    val holder: AppViewHolder,
    val info: ResolveInfo,
    val kind: Int,
) : View.OnClickListener {

    override fun onClick(view: View) {
        if (view !== holder.actionButton) {
            adapter.onAppClick(info, packageName)
            return
        }
        val context = adapter.activity
        val current = LinkedHashSet(NavHideWhitelist.whitelist.takeIf { NavHideWhitelist.initialized }
            ?: run { NavHideWhitelist.loadWhitelist(context); NavHideWhitelist.whitelist })
        if (!current.remove(packageName)) current.add(packageName)
        context.getSharedPreferences("launcher_prefs", Context.MODE_PRIVATE).edit()
            .putString("nav_hide_whitelist_packages", current.joinToString("\n")).apply()
        NavHideWhitelist.loadWhitelist(context)
        val position = holder.bindingAdapterPosition
        if (position != androidx.recyclerview.widget.RecyclerView.NO_POSITION) adapter.notifyItemChanged(position)
    }
}
