/*
 * Turns a mutable list of app entries into list rows, each with an icon, a label and, for most
 * entries, the package name. Each row is filled in from items by its position. So items must
 * change in step with what getCount last told the list, or a row lookup can go out of range.
 */
package app.launcher.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import app.savedstate.HostActivity

class AppListAdapter(
    val activity: HostActivity,
    var items: MutableList<AppEntry>
) : BaseAdapter() {
    override fun getCount(): Int = items.size
    override fun getItem(position: Int): Any = items[position]
    /**
     * The id is just the position, so ids shift whenever items is changed.
     */
    override fun getItemId(position: Int): Long = position.toLong()
    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        // A recycled row is reused when the list supplies one; a new row is inflated only when it
        // does not.
        val view = convertView ?: LayoutInflater.from(activity).inflate(2131492985, parent, false)
        val entry = items[position]
        view.findViewById<ImageView>(2131296904).setImageDrawable(AppUtils.appIcon(activity, entry.info))
        view.findViewById<TextView>(2131297917).text = entry.label
        // The package view is handled with safe calls, so a row layout without it still binds.
        val packageView = view.findViewById<TextView>(2131297918)
        // The multimedia rows hide their package name; all other rows show it.
        val pkg = entry.info.activityInfo.packageName?.trim().orEmpty()
        if (pkg == "__vehicle_multimedia__" || pkg == "com.fenvevia.mediacenter") {
            packageView?.visibility = View.GONE
        } else {
            // VISIBLE is set again because a recycled row may have been hidden while it showed one
            // of the hidden entries.
            packageView?.visibility = View.VISIBLE
            // The untrimmed name is shown, even though the trimmed one was used for the check.
            packageView?.text = entry.info.activityInfo.packageName
        }
        return view
    }
}
