/*
 * Views are built once, then recycled, and every call sets the label, colour and background again.
 * Package names are trimmed before both the label lookup and the highlight comparison.
 */
package app.launcher.ui

import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.BaseAdapter
import android.widget.TextView
import app.music.AppLabelFormatter
import com.fenvevia.qiangu.launcher.R

/**
 * Rows of the music card's source menu: one per player package, the vehicle's own media under
 * its name. The row of [currentPackage] is drawn on a rounded highlight.
 */
class ErrorSink(
    private val packages: List<String>,
    private val controller: MusicCoverController,
    private val textColor: Int,
    private val currentPackage: String?,
    private val paddingH: Int,
    private val paddingV: Int,
    private val textSize: Float,
    private val radius: Float,
    private val selectedBackground: Int,
    private val itemHeight: Int,
) : BaseAdapter() {
    override fun getCount(): Int = packages.size

    override fun getItem(position: Int): Any = packages[position]

    override fun getItemId(position: Int): Long = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val context = controller.host
        // A recycled row keeps its height, padding and text size, so only a convertView that is
        // not a TextView gets a new row.
        val row = convertView as? TextView ?: TextView(context).apply {
            layoutParams = AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, itemHeight)
            gravity = Gravity.CENTER_VERTICAL
            setPadding(paddingH, paddingV, paddingH, paddingV)
            // The size is given in pixels, so no density or font scaling is applied.
            setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
            maxLines = 1
        }
        val pkg = packages[position].trim()
        // The vehicle's own media shows one fixed name, whether it is matched by the formatter or
        // by the sentinel package.
        row.text = if (AppLabelFormatter.isVehicleMediaPackage(pkg) || pkg == "__vehicle_multimedia__") {
            context.getString(R.string.vehicle_multimedia_name)
        } else {
            // If no app label resolves, the raw package name is shown.
            AppLabelFormatter.resolveAppLabel(context, pkg) ?: pkg
        }
        row.setTextColor(textColor)
        // With a null currentPackage no row matches, so nothing is highlighted.
        row.background = if (pkg == currentPackage?.trim()) {
            GradientDrawable().apply {
                cornerRadius = radius
                setColor(selectedBackground)
            }
        } else {
            // This clears a highlight left on a recycled row.
            null
        }
        return row
    }
}
