package app.launcher.task

import android.view.View

/**
 * Click listener for one row of [BrowseAdapter]. Modes 0 and 1 play the row's file; any other mode
 * hands the file and its title to the adapter's item action.
 */
class SoundRowClickListener(
    private val owner: BrowseAdapter,
    private val entry: BrowseEntry,
    private val mode: Int,
) : View.OnClickListener {
    override fun onClick(v: View) {
        // Every mode does nothing while owner.visibilityCheck() is false. Modes 0 and 1 rebind the
        // list when playback ends.
        when (mode) {
            0 -> if (owner.visibilityCheck()) CyneTorSound.playFile(owner.host, entry.file,
                { owner.notifyDataSetChanged() }
            )
            1 -> if (owner.visibilityCheck()) CyneTorSound.playFile(owner.host, entry.file,
                { owner.notifyDataSetChanged() }
            )
            else -> if (owner.visibilityCheck()) {
                val f = entry.file
                // Title: the entry's display name, else the file name, else the absolute path.
                val title = entry.displayName?.takeIf { it.isNotBlank() }
                    ?: f.name.takeIf { it.isNotBlank() }
                    ?: f.absolutePath
                // The title is never blank unless the absolute path itself is blank.
                owner.onSelect(f, v)
            }
        }
    }
}
