/*
 * Handles a tap on one media source chip: it restyles each chip so only the tapped source shows as
 * selected, saves the choice, refreshes the panel, applies the source at once and reports the
 * result in a toast before closing the dialog.
 */
package app.launcher.ui

import android.content.Context
import android.view.View
import app.music.MediaBootManager
import app.music.PanelType
import com.google.android.material.card.MaterialCardView
import kotlin.enums.EnumEntries
import kotlin.jvm.internal.Ref

class MediaSourceClickListener(
    val chipViews: ArrayList<*>,
    val host: DeskPanelController,
    val source: PanelType,
    val root: View,
    val dialog: Ref.ObjectRef<AppDialog?>,
    val sources: EnumEntries<PanelType>,
    val chipWidth: Int,
    val chipHeight: Int,
    val chipMargin: Int,
    val chipPadding: Int,
    val chipStyle: Int,
) : View.OnClickListener {

    override fun onClick(view: View) {
        // Chips are matched to sources by index, so chipViews must be in the same order as the
        // enum entries.
        for ((index, tile) in chipViews.withIndex()) {
            val selected = sources[index] === source
            DeskPanelController.styleCard(
                this.chipWidth, this.chipHeight, this.host, this.chipMargin,
                this.chipPadding, this.chipStyle, tile as MaterialCardView, selected,
            )
        }
        val activity = host.activity
        // The choice is stored as source_str under media_boot_source; apply() writes it without
        // blocking the click.
        activity.applicationContext.getSharedPreferences("launcher_prefs", Context.MODE_PRIVATE).edit().putString("media_boot_source", source.source_str).apply()
        host.refreshViews(root)
        val applied = MediaBootManager.applyNow(activity, source)
        // The message depends on whether applyNow succeeded and takes the source's label as its
        // format argument.
        val template = activity.getString(
            if (applied) 2131821943 else 2131821944,
            activity.getString(source.labelRes),
        )
        ToastHelper.show(activity, template, false)
        // If the dialog ref is empty, nothing is dismissed.
        dialog.element?.dismiss()
    }

}
