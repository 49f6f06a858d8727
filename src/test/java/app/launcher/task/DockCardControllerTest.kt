/*
 * Checks the click slot of the custom sound section: listing received audio, importing a tapped
 * file, previewing the bundled click, restoring the built-in sound, and browsing storage to
 * preview and import a file. The section is inflated from its layout and driven through the
 * settings store's controller, with bindButtons first and then showSlot for GearState.CLICK before
 * any button is tapped. Listings, playback and imports finish in the background, so each step
 * waits with waitFor. Results are read from CyneTorSound, CustomSounds, toasts and the section's
 * text views.
 */
package app.launcher.task

import android.os.Environment
import android.os.Looper
import java.io.File
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.boot.getFileReceiveDir
import app.launcher.ui.DialogHelper
import com.fenvevia.qiangu.launcher.MainActivity
import com.fenvevia.qiangu.launcher.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class DockCardControllerTest {

    /**
     * Idles the main looper, then checks the condition, up to 60 times with 50 ms sleeps between
     * (about 3 s). It returns quietly on timeout, so the assertion after it reports the failure.
     */
    private fun waitFor(done: () -> Boolean) {
        for (i in 0 until 60) {
            ShadowLooper.idleMainLooper()
            if (done()) return
            Thread.sleep(50)
        }
    }

    @Test
    fun clickSlotListsReceivedAudioImportsTheTappedFileAndRestoresTheBuiltIn() {
        // Android's decoder: every file here plays for 400 ms.
        ShadowMediaPlayer.setMediaInfoProvider { _: DataSource -> ShadowMediaPlayer.MediaInfo(400, 0) }
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        // The received-files folder, or DialogHelper's base folder when getFileReceiveDir returns
        // null; created if missing.
        val dir = (getFileReceiveDir(main) ?: DialogHelper.getReceiveBaseDir()).apply { mkdirs() }
        File(dir, "beep.wav").writeBytes(ByteArray(2048) { 1 })
        // A non-audio file in the same folder, which the list is expected to leave out.
        File(dir, "notes.txt").writeText("not audio")

        val view = LayoutInflater.from(main).inflate(R.layout.hub_section_click_sound, null)
        val controller = main.deskPanel.getSettingsStore().controller
        controller.bindButtons(view)
        // Buttons are bound before the slot is shown; CLICK is the slot the rest of the test
        // imports into.
        controller.showSlot(view, GearState.CLICK)
        // Preview plays the bundled click; a second tap stops it.
        val preview = view.findViewById<View>(R.id.door_sound_preview_builtin)
        preview.performClick()
        // The bundled click is identified by "raw:" followed by its resource id.
        waitFor { CyneTorSound.isPlayingPath("raw:" + R.raw.click) }
        assertTrue(CyneTorSound.isPlayingPath("raw:" + R.raw.click))
        preview.performClick()
        // Stopping is checked straight away, without waiting.
        assertFalse(CyneTorSound.isPlayingPath("raw:" + R.raw.click))
        val list = view.findViewById<LinearLayout>(R.id.door_sound_file_list)
        waitFor { list.childCount > 0 }
        // One row: beep.wav, with notes.txt left out.
        assertEquals(1, list.childCount)
        val current = view.findViewById<TextView>(R.id.door_sound_current)
        // With no custom sound yet, the status shows the empty hint.
        assertEquals(main.getString(R.string.custom_sound_empty_hint), current.text.toString())

        list.getChildAt(0).performClick()
        waitFor { CustomSounds.hasCustomSound(main, GearState.CLICK) && !controller.isLoading }
        val imported = CustomSounds.findCustomSoundFile(main, GearState.CLICK)!!
        // Stored under the slot's name with the source's extension, so beep.wav becomes click.wav.
        assertEquals("click.wav", imported.name)
        assertTrue(ShadowToast.getTextOfLatestToast().toString().contains("beep.wav"))
        assertEquals(main.getString(R.string.custom_sound_status, "beep.wav"), current.text.toString())
        // With a custom sound in place, the restore button shows.
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.door_sound_restore).visibility)

        // Restore deletes the stored file at once, and the status goes back to the empty hint.
        view.findViewById<View>(R.id.door_sound_restore).performClick()
        assertFalse(imported.exists())
        assertNull(CustomSounds.findCustomSoundFile(main, GearState.CLICK))
        assertEquals(main.getString(R.string.custom_sound_empty_hint), current.text.toString())
    }

    @Test
    fun browseOpensStorageThenAFolderPreviewsAFileAndImportsTheSelectedOne() {
        ShadowMediaPlayer.setMediaInfoProvider { _: DataSource -> ShadowMediaPlayer.MediaInfo(400, 0) }
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val music = File(Environment.getExternalStorageDirectory(), "Music").apply { mkdirs() }
        val song = File(music, "ding.mp3").apply { writeBytes(ByteArray(2048) { 1 }) }
        // A cover image beside the song, which the listing is expected to leave out.
        File(music, "cover.jpg").writeBytes(ByteArray(16))

        val view = LayoutInflater.from(main).inflate(R.layout.hub_section_click_sound, null)
        val controller = main.deskPanel.getSettingsStore().controller
        controller.bindButtons(view)
        controller.showSlot(view, GearState.CLICK)
        // The browse button first asks for storage access (DeskPanelControllerTest); with access the folder browser opens.
        controller.showCard(view)
        // The controller keeps the open browser dialog in loadTask.
        val browser = controller.loadTask!!
        assertTrue(browser.isDialogShowing())
        val adapter = browser.recycler.adapter as BrowseAdapter
        // Finds the entry by its display name, or by file name when that is null, and binds a
        // fresh holder at that position, so each call reflects the adapter's current state.
        fun row(name: String): FileViewHolder {
            val position = adapter.entries.indexOfFirst { (it.displayName ?: it.file.name) == name }
            val holder = adapter.createViewHolder(browser.recycler, 0) as FileViewHolder
            adapter.bindViewHolder(holder, position)
            return holder
        }

        // The storage roots come first; a folder row opens it, listed in the background.
        row(main.getString(R.string.ae)).itemView.performClick()
        waitFor { adapter.entries.any { it.file == music } }
        row("Music").itemView.performClick()
        waitFor { adapter.entries.any { it.file == song } }
        // Only the song is listed; cover.jpg is left out.
        assertEquals(listOf(song), adapter.entries.map { it.file })
        // Once listed, the folder shows its list, not the loading text.
        assertEquals(View.VISIBLE, browser.recycler.visibility)
        assertEquals(View.GONE, browser.emptyText.visibility)

        // Play previews the file in place; its button then reads stop.
        row("ding.mp3").actionButton.performClick()
        waitFor { CyneTorSound.isPlayingPath(song.absolutePath) }
        // While the file plays, the row's action button reads R.string.D0.
        assertEquals(main.getString(R.string.D0), row("ding.mp3").actionButton.text.toString())

        // Select closes the browser, stops the preview and imports the file into the slot.
        row("ding.mp3").selectButton.performClick()
        assertFalse(browser.isDialogShowing())
        assertFalse(CyneTorSound.isPlayingPath(song.absolutePath))
        waitFor { CustomSounds.hasCustomSound(main, GearState.CLICK) && !controller.isLoading }
        // ding.mp3 becomes click.mp3, keeping its extension.
        assertEquals("click.mp3", CustomSounds.findCustomSoundFile(main, GearState.CLICK)!!.name)
        assertEquals(main.getString(R.string.custom_sound_status, "ding.mp3"),
            view.findViewById<TextView>(R.id.door_sound_current).text.toString())
    }
}
