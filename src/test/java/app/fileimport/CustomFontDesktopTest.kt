/*
 * Checks that a font imported through the hub's import task styles text on the running desktop,
 * and again on a second MainActivity built afterwards. Styled views are counted by walking the
 * whole window tree for the custom-font tag.
 */
package app.fileimport

import android.os.Environment
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.apps.awaitMain
import app.launcher.nav.NavBarActionGate
import app.launcher.ui.BackgroundExecutors
import app.launcher.ui.DispatchTask
import app.launcher.ui.HubIdle
import com.fenvevia.qiangu.launcher.MainActivity
import com.fenvevia.qiangu.launcher.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class CustomFontDesktopTest {
    /** The nav bar's tap throttle is process-wide; each test starts as a fresh launcher process. */
    @Before
    fun freshThrottle() = NavBarActionGate.lastActionTimes.fill(0L)

    /** The desktop's text views that carry the custom font. */
    private fun styledTexts(main: MainActivity): Int {
        // Adds one for each TextView tagged as custom-font and recurses into every ViewGroup
        // child; any other view adds 0.
        fun walk(v: View): Int = when (v) {
            is TextView -> if (v.getTag(R.id.tag_custom_font_enabled) == true) 1 else 0
            is ViewGroup -> (0 until v.childCount).sumOf { walk(v.getChildAt(it)) }
            else -> 0
        }
        return walk(main.window.decorView)
    }

    @Test
    fun aFontImportedInTheHubReachesTheDesktopAndAgainAtTheNextStart() {
        val font = File(Environment.getExternalStorageDirectory(), "Download/Clock.ttf").apply { parentFile!!.mkdirs() }
        // The bytes come from a font bundled as a test resource, so the import sees a real font
        // file.
        font.writeBytes(javaClass.classLoader!!.getResourceAsStream("fonts/AndroidClock.ttf")!!.readBytes())
        val (main, _) = HubIdle.open()
        // Before the import, no view in the window carries the tag.
        assertEquals(0, styledTexts(main))

        // The hub's import step, as its font browser's import button runs it.
        BackgroundExecutors.primaryExecutor.execute(DispatchTask(main.deskPanel(), 3, font))
        assertTrue(awaitMain { styledTexts(main) > 0 })

        // A second activity built from scratch shows the font only if the import was stored, not
        // just applied in memory.
        val restarted = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertTrue(awaitMain { styledTexts(restarted) > 0 })
    }
}
