/*
 * Binds a list of ResolveInfo entries into rows for the navigation-bar hide whitelist picker. Each
 * row shows the app label in textColor and an icon sized from iconSize. It also shows a toggle
 * button whose image depends on whether NavHideWhitelist already holds the package. Icons come
 * from DialogHelper's cache when present. Otherwise the icon is cleared, tagged with
 * DialogHelper.appKey, and a TaskRunnable is queued on the activity's executor to load it.
 */
package app.launcher.nav

import android.content.pm.ResolveInfo
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.callback.AcAction
import app.launcher.ui.AppItemClickListener
import app.launcher.ui.DialogHelper
import app.localmusic.TaskRunnable
import com.fenvevia.qiangu.launcher.MainActivity
import com.fenvevia.qiangu.launcher.R
import androidx.recyclerview.widget.RecyclerView

class AppListAdapter(
    val activity: MainActivity,
    apps: ArrayList<ResolveInfo>,
    var textColor: Int,
    val onAppClick: AcAction
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    var iconSize: Int = 0

    /**
     * Starts as the constructor list and can be replaced; getItemCount and onBindViewHolder always
     * read whichever list is current.
     */
    var apps: List<ResolveInfo> = apps

    override fun getItemCount(): Int = apps.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.list_item_app, parent, false)
        return AppViewHolder(view)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The cast holds because onCreateViewHolder only ever creates AppViewHolder instances.
        val viewHolder = holder as AppViewHolder
        val appInfo = apps[position]
        val pkg = appInfo.activityInfo.packageName
        val iconTag = DialogHelper.appKey(appInfo)

        viewHolder.label.apply {
            setTextColor(textColor)
            text = appInfo.loadLabel(activity.packageManager).toString()
        }

        val placeholder = DialogHelper.placeholderIcon(activity)
        viewHolder.icon.background = placeholder
        // Layout params are reassigned only when the size differs, so rebinding a row that already
        // has the right size does not request a new layout.
        val size = DialogHelper.iconPixelSize(activity, iconSize)
        val lp = viewHolder.icon.layoutParams
        if (lp.width != size || lp.height != size) {
            lp.width = size
            lp.height = size
            viewHolder.icon.layoutParams = lp
        }
        // The safe call skips this when the row layout has no progressBar view.
        viewHolder.itemView.findViewById<View>(R.id.progressBar)?.visibility = View.GONE

        viewHolder.icon.tag = iconTag
        val cached = DialogHelper.cachedIcon(activity, appInfo)
        if (cached != null) {
            viewHolder.icon.setImageDrawable(cached)
        } else {
            // Clearing first keeps a recycled row from showing the previous app's icon until the
            // background load finishes.
            viewHolder.icon.setImageDrawable(null)
            activity.executor.execute(TaskRunnable(
                this, appInfo, viewHolder, iconTag, 11))
        }

        // Navigation: show hide whitelist toggle button
        val isWhitelisted = NavHideWhitelist.isPackageWhitelisted(activity, pkg)
        // The button is made visible on every bind. Its image shows the checked icon for
        // whitelisted packages and the hide icon for the rest.
        viewHolder.actionButton.apply {
            visibility = View.VISIBLE
            setContentDescription(activity.getString(R.string.nav_hide_whitelist_dialog_title))
            setImageResource(
                if (isWhitelisted) R.drawable.ic_check_circle_outline
                else R.drawable.ic_hide_nav_bar
            )
        }

        // One listener shared by the button, the container and the whole item
        val clickListener = AppItemClickListener(this, pkg, viewHolder, appInfo, 4)
        viewHolder.actionButton.setOnClickListener(clickListener)
        viewHolder.container.setOnClickListener(clickListener)
        viewHolder.itemView.setOnClickListener(clickListener)
    }
}
