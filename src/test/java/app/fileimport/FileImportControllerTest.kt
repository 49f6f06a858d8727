/*
 * Checks that a picture browsed to and picked in the wallpaper manager's upload dialog is copied
 * into the wallpaper folder byte for byte, under its own name. Folder listings and the copy finish
 * in the background, so each step waits on awaitMain.
 */
package app.fileimport

import android.os.Environment
import android.widget.FrameLayout
import app.apps.awaitMain
import app.boot.getWallpaperDir
import app.launcher.ui.FileBrowserAdapter
import com.fenvevia.qiangu.launcher.MainActivity
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class FileImportControllerTest {
    @Test
    fun pictureBrowsedAndPickedOnStorageIsImportedAsWallpaper() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val root = Environment.getExternalStorageDirectory()
        // 64 bytes holding 0 to 63, so the final content comparison checks real data.
        val picture = File(root, "Pictures/sea.jpg").apply { parentFile!!.mkdirs(); writeBytes(ByteArray(64) { it.toByte() }) }
        val wallpapers = activity.wallpaperController
        wallpapers.showManageDialog()
        val importer = wallpapers.uploadDialog!!
        val rows = importer.adapter as FileBrowserAdapter
        assertTrue(importer.isDialogShowing())

        // Creates a fresh row holder, binds it at the file's position and clicks it, so no layout
        // pass is needed.
        fun click(file: File) {
            val adapter = rows
            val holder = adapter.onCreateViewHolder(FrameLayout(activity), 0)
            adapter.onBindViewHolder(holder, adapter.items.indexOfFirst { it.file == file })
            holder.itemView.performClick()
        }
        click(root)
        // Opening the root lists its children asynchronously; the wait ends once Pictures shows.
        assertTrue(awaitMain { rows.items.any { it.file == picture.parentFile } })
        click(picture.parentFile!!)
        assertTrue(awaitMain { rows.items.any { it.file == picture } })
        click(picture)
        // Picking a file row, unlike opening a folder row, enables import.
        assertTrue(importer.importButton.isEnabled)

        importer.importButton.performClick()
        // The dialog closes at once, while the copy lands later.
        assertFalse(importer.isDialogShowing())
        val imported = File(getWallpaperDir(activity)!!, "sea.jpg")
        assertTrue(awaitMain { imported.isFile })
        assertTrue(imported.readBytes().contentEquals(picture.readBytes()))
    }
}
