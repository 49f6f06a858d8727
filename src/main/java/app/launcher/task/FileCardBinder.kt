/*
 * Checks that a finished file listing still matches its owner's latest request and, if so, fills
 * the container with one row per file. Both branches take the same steps. They drop a stale
 * result, set the status text and the folder button from whether the list is empty, then inflate
 * one themed row per (file, value) pair. Each row is tagged with its File, wired through
 * SoundFileRow.bind and spaced by a bottom margin. The class is both a Runnable and a function, so
 * it can be posted or called directly.
 */
package app.launcher.task

import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import app.cynetor.CyneTorPanel
import app.cynetor.CyneTorScreen
import app.launcher.control.LauncherAction
import app.settings.SettingsTheme
import java.io.File
import kotlin.jvm.internal.Lambda

/**
 * Binds a finished background file listing into the container. Kind 0 expects a DockCardController
 * as owner and any other kind a CyneTorPanel, so owner must match kind.
 */
class FileCardBinder(
    val generation: Int,
    val owner: Any,
    val slot: GearState?,
    val root: View,
    val statusText: TextView,
    val files: List<Pair<File, Long>>,
    val openFolderButton: View?,
    val container: LinearLayout,
    val kind: Int
) : Lambda<Unit>(0), () -> Unit, Runnable {
    /**
     * run just delegates, so posting and calling invoke behave the same.
     */
    override fun run() = invoke()

    override fun invoke() {
        when (this.kind) {
            0 -> {
                val controller = this.owner as DockCardController
                // Only bind if this result still belongs to the latest request
                if (this.generation == controller.requestToken && controller.activeSlot === this.slot &&
                    controller.isHostDetailShowing(this.root)
                ) {
                    // Status and folder button share one rule: visible only when the list is
                    // empty.
                    this.statusText.setText(2131821683)
                    this.statusText.visibility = if (this.files.isEmpty()) View.VISIBLE else View.GONE
                    if (this.openFolderButton != null) {
                        this.openFolderButton.visibility = if (this.files.isEmpty()) View.VISIBLE else View.GONE
                    }
                    val activity = controller.host
                    // The inflater and the row spacing are fetched once per bind, not once per
                    // row.
                    val layoutInflaterFrom = LayoutInflater.from(activity)
                    val dimensionPixelSize = activity.resources.getDimensionPixelSize(2131166340)
                    val currentSlot = controller.activeSlot
                    for (pair in this.files) {
                        val file = pair.first
                        val longValue = pair.second
                        // Inflating with the container as parent but attachToRoot false gives the
                        // row LinearLayout params, and addView below attaches it.
                        val viewInflate = layoutInflaterFrom.inflate(2131492987, this.container, false)
                        SettingsTheme.applyTo(activity, viewInflate)
                        viewInflate.tag = file
                        // Each row gets its own FileCallback kind 0 and SwitchTask kind 1, built
                        // on this controller, the root view and the container.
                        val fileCallback = FileCallback(controller, this.root, 0)
                        val switchTask = SwitchTask(controller, 1, this.container)
                        SoundFileRow.bind(
                            controller.host, viewInflate, file, longValue, currentSlot, fileCallback, switchTask
                        )
                        this.container.addView(viewInflate)
                        // Rows whose params are not LinearLayout.LayoutParams keep their default
                        // spacing; the margin is set after the row was added.
                        val layoutParams = viewInflate.layoutParams as? LinearLayout.LayoutParams ?: continue
                        layoutParams.bottomMargin = dimensionPixelSize
                    }
                }
            }
            else -> {
                // CyneTorPanel also requires the FILES screen and the same currentFile, compared
                // by identity.
                val cyneTorPanel = this.owner as CyneTorPanel
                // Only bind if this result still belongs to the latest request
                if (this.generation == cyneTorPanel.eventRequestId && cyneTorPanel.screen == CyneTorScreen.FILES &&
                    cyneTorPanel.currentFile === this.slot && CyneTorPanel.isPanelVisible(this.root)
                ) {
                    this.statusText.setText(2131821683)
                    this.statusText.visibility = if (this.files.isEmpty()) View.VISIBLE else View.GONE
                    if (this.openFolderButton != null) {
                        this.openFolderButton.visibility = if (this.files.isEmpty()) View.VISIBLE else View.GONE
                    }
                    // Apart from the checks above, this branch differs only in its owner: host and
                    // currentFile come from the panel.
                    val activity = cyneTorPanel.host
                    val layoutInflaterFrom = LayoutInflater.from(activity)
                    val dimensionPixelSize = activity.resources.getDimensionPixelSize(2131166340)
                    val currentSlot = cyneTorPanel.currentFile
                    for (pair in this.files) {
                        val file = pair.first
                        val longValue = pair.second
                        val viewInflate = layoutInflaterFrom.inflate(2131492987, this.container, false)
                        SettingsTheme.applyTo(activity, viewInflate)
                        viewInflate.tag = file
                        // The row callbacks here are LauncherAction kind 1 and SwitchTask kind 4,
                        // built on the panel.
                        val launcherAction = LauncherAction(cyneTorPanel, 1, this.root)
                        val switchTask = SwitchTask(cyneTorPanel, 4, this.container)
                        SoundFileRow.bind(
                            cyneTorPanel.host, viewInflate, file, longValue, currentSlot, launcherAction, switchTask
                        )
                        this.container.addView(viewInflate)
                        val layoutParams = viewInflate.layoutParams as? LinearLayout.LayoutParams ?: continue
                        layoutParams.bottomMargin = dimensionPixelSize
                    }
                }
            }
        }
    }
}
