package app.localmusic

import app.launcher.ui.ToastHelper
import java.io.File
import kotlin.jvm.internal.Lambda

/**
 * A two-argument callback whose meaning depends on mode. Mode 0 gets (File, title) and opens a
 * folder. Any other mode gets (File, Boolean) and adds or removes a selection. Both do nothing
 * unless the host is ready.
 */
class FolderCallback(val host: PlaylistState, val mode: Int) : Lambda<Any>(2), Function2<Any, Any, Any> {
    override fun invoke(arg0: Any, arg1: Any): Any {
        when (this.mode) {
            0 -> {
                val dir = arg0 as File
                val title = arg1 as String
                if (this.host.isReady()) {
                    if (dir.isDirectory && dir.canRead()) {
                        // State is saved before navigating, so what is saved reflects the previous
                        // folder.
                        this.host.saveState()
                        this.host.browser.open(dir, title)
                        this.host.refresh()
                        this.host.reload(false)
                    } else {
                        ToastHelper.show(this.host.activity, false, 2131822482)
                    }
                }
                return Unit
            }
            else -> {
                val dir = arg0 as File
                val isAdd = arg1 as Boolean
                if (this.host.isReady()) {
                    // Selections are keyed by absolute path.
                    val folderId = dir.absolutePath
                    if (isAdd) this.host.selectedFolders.add(folderId) else this.host.selectedFolders.remove(folderId)
                    this.host.refresh()
                }
                return Unit
            }
        }
    }
}
