/*
 * Exercises the custom font feature end to end: picking a font in the hub's browser, importing a
 * file directly through the import task, refusing files by name and by size, and clearing. Imports
 * run on BackgroundExecutors.primaryExecutor and report through a toast. Each step therefore waits
 * on awaitMain for the expected toast text before it checks the stored display name, the placed
 * file under QGZM/Fonts, and whether newly styled views carry the custom-font tag.
 */
package app.fileimport

import android.content.DialogInterface
import android.graphics.Typeface
import android.os.Environment
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import app.apps.awaitMain
import app.apps.lastToastText
import app.launcher.ui.BackgroundExecutors
import app.launcher.ui.DialogClickHandler
import app.launcher.ui.DialogHelper
import app.launcher.ui.DispatchTask
import app.launcher.ui.HubIdle
import com.fenvevia.qiangu.launcher.MainActivity
import com.fenvevia.qiangu.launcher.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.io.RandomAccessFile

@RunWith(RobolectricTestRunner::class)
class CustomFontManagerTest {
    /**
     * Built on first use; JUnit makes a new test instance per test, so each test that touches it
     * gets its own set-up activity.
     */
    private val activity by lazy { Robolectric.buildActivity(MainActivity::class.java).setup().get() }
    /**
     * Runs at construction, so the Download folder exists before any test writes into it.
     */
    private val downloads = File(Environment.getExternalStorageDirectory(), "Download").apply { mkdirs() }

    /** The hub's import step for a picked file: off the main thread, its result told by a toast. */
    private fun import(file: File, expectedToast: String) {
        BackgroundExecutors.primaryExecutor.execute(DispatchTask(activity.deskPanel(), 3, file))
        // Waits until the latest toast equals the expected text, which tells a refused import from
        // a successful one.
        assertTrue(awaitMain { lastToastText() == expectedToast })
    }

    /** A window opened now, styled as the launcher styles its hub and picker views. */
    private fun newWindowText(): TextView {
        // A one-child layout passed through DialogHelper.styleView; the child shows whether
        // styling applies the custom font at this moment.
        val window = LinearLayout(activity).apply { addView(TextView(activity)) }
        DialogHelper.styleView(activity, window)
        return window.getChildAt(0) as TextView
    }

    @Test
    fun theHubsFontRowBrowsesToAFontAndImportsIt() {
        val font = File(Environment.getExternalStorageDirectory(), "Fonts/Light.ttf").apply { parentFile!!.mkdirs() }
        font.writeBytes(javaClass.classLoader!!.getResourceAsStream("fonts/AndroidClock.ttf")!!.readBytes())
        val (main, hub) = HubIdle.open()
        hub.findViewById<View>(R.id.hub_entry_theme).performClick()
        HubIdle.drain()
        val row = hub.findViewById<View>(R.id.row_custom_font)
        // Before any import, the row's summary reads the "off" string.
        assertEquals(main.getString(R.string.off), row.findViewById<TextView>(R.id.option_summary).text.toString())

        // The row opens the font browser at the storage roots; down into the folder, the font is picked and imported.
        row.performClick()
        val browser = main.deskPanel().fontDialog!!
        // Clicks the view holder of the row whose file name matches. Measure and layout on a tall
        // 1000 by 4000 area make the RecyclerView create holders for the listed rows. A name that
        // is not listed gives index -1, and the !! then fails the test.
        fun tap(name: String) {
            browser.recycler.measure(0, 0)
            browser.recycler.layout(0, 0, 1000, 4000)
            val at = ((browser.adapter as FileListAdapter).items as List<*>).indexOfFirst { (it as BrowseEntry).file.name == name }
            browser.recycler.findViewHolderForAdapterPosition(at)!!.itemView.performClick()
            HubIdle.drain()
        }
        // The first level lists the storage roots under their folder names.
        tap(Environment.getExternalStorageDirectory().name)
        tap("Fonts")
        // Import stays disabled while only a folder is open and no file is picked.
        assertFalse(browser.importButton.isEnabled)
        tap("Light.ttf")
        browser.importButton.performClick()
        HubIdle.drain()
        assertFalse(browser.isDialogShowing())
        // The summary and the stored display name keep the picked file's name, while the file
        // itself is placed as ui_font.ttf.
        assertEquals("Light.ttf", row.findViewById<TextView>(R.id.option_summary).text.toString())
        assertEquals("Light.ttf", CustomFontManager.getCustomFontDisplayName(main))
        assertTrue(File(Environment.getExternalStorageDirectory(), "QGZM/Fonts/ui_font.ttf").isFile)
    }

    @Test
    fun importedFontTakesNewWindowsBadFilesAreRefusedAndClearingRestoresTheSystemFont() {
        val font = File(downloads, "Clock.ttf")
        font.writeBytes(javaClass.classLoader!!.getResourceAsStream("fonts/AndroidClock.ttf")!!.readBytes())
        import(font, activity.getString(R.string.operation_result_format, "Clock.ttf"))
        assertEquals("Clock.ttf", CustomFontManager.getCustomFontDisplayName(activity))
        val styled = newWindowText()
        assertEquals(true, styled.getTag(R.id.tag_custom_font_enabled))
        // The view is both tagged and given a typeface other than the default.
        assertNotEquals(Typeface.DEFAULT, styled.typeface)

        // Not a font by its name, and a font over the 24 MiB limit: both refused, the font stays.
        import(File(downloads, "notes.txt").apply { writeText("text") }, activity.getString(R.string.font_import_invalid))
        // setLength gives a file of 24 × 1024 × 1024 + 1 = 25165825 bytes without writing content,
        // one byte over the limit.
        val huge = File(downloads, "Huge.otf").also { RandomAccessFile(it, "rw").use { f -> f.setLength(24L * 1024 * 1024 + 1) } }
        import(huge, activity.getString(R.string.font_import_too_large))
        // Neither refusal replaces the font imported earlier.
        assertEquals("Clock.ttf", CustomFontManager.getCustomFontDisplayName(activity))
        assertEquals(true, newWindowText().getTag(R.id.tag_custom_font_enabled))

        // Clearing removes the placed font; views it styled go back to the system font.
        val dialog = object : DialogInterface {
            override fun cancel() {}
            override fun dismiss() {}
        }
        // The positive button of handler 3 clears the font, and the result comes back as a toast.
        DialogClickHandler(3, activity.deskPanel()).onClick(dialog, DialogInterface.BUTTON_POSITIVE)
        assertTrue(awaitMain { lastToastText() == activity.getString(R.string.custom_font_cleared) })
        assertNull(CustomFontManager.getCustomFontDisplayName(activity))
        assertFalse(File(Environment.getExternalStorageDirectory(), "QGZM/Fonts/ui_font.ttf").exists())
        // Reapplying on the view styled before the clear removes its tag.
        CustomFontManager.applyFontOnMainThread(styled)
        assertNull(styled.getTag(R.id.tag_custom_font_enabled))
        assertNull(newWindowText().getTag(R.id.tag_custom_font_enabled))
    }
}
