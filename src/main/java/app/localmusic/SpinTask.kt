package app.localmusic

import android.view.View

/**
 * The folder-root picker's buttons. Kind 0 adds the shown folder itself, 1 goes up one folder (or
 * closes at the storages), 2 ticks all listed folders, 3 adds the ticked folders, 4 closes.
 */
class SpinTask(private val picker: PlaylistState, private val kind: Int) : View.OnClickListener {
    override fun onClick(v: View?) {
        if (!picker.isReady()) return
        when (kind) {
            0 -> if (picker.browser.entries.isNotEmpty()) picker.confirm(listOf(picker.browser.value.absolutePath))
            1 -> if (picker.browser.back()) {
                picker.refresh()
                picker.reload(false)
            } else picker.dialog?.dismiss()
            2 -> picker.selectAll()
            3 -> picker.confirm(picker.selectedFolders.toList())
            else -> picker.dialog?.dismiss()
        }
    }
}
