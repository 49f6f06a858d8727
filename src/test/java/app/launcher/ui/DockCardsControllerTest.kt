/*
 * Uses the default card order on a wide landscape screen and drags the first visible dock card
 * past the centre of the second. The press, hold, move and release are dispatched to the row as
 * touch events. Afterwards the first card sits right after the second, and the saved order lists
 * the second card's key before the first's.
 */
package app.launcher.ui

import android.os.Looper
import android.view.MotionEvent
import android.view.View
import app.cards.DesktopCardType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

/** The dock cards' drag reorder, wired by the desktop's appearance controller. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1920dp-h720dp-land")
class DockCardsControllerTest {
    @Test
    fun draggedDockCardSwapsWithItsNeighbourAndTheOrderIsSaved() {
        val activity = DesktopIdle.start()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        val row = activity.binding().cardRow
        // Only visible children count, since a hidden card cannot be touched or dragged.
        val cards = (0 until row.childCount).map { row.getChildAt(it) }.filter { it.visibility == View.VISIBLE }
        assertTrue("visible dock cards: ${cards.size}", cards.size >= 2)
        val first = cards[0]
        val second = cards[1]
        assertTrue("card width ${first.width}", first.width > 0)
        val y = first.top + first.height / 2f
        val startX = first.left + first.width / 2f
        DesktopIdle.touch(row, MotionEvent.ACTION_DOWN, startX, y)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100))
        // The lifted card follows the finger past the centre of its right neighbour.
        DesktopIdle.touch(row, MotionEvent.ACTION_MOVE, startX + 2, y)
        DesktopIdle.touch(row, MotionEvent.ACTION_MOVE, second.left + second.width * 0.75f, y)
        DesktopIdle.touch(row, MotionEvent.ACTION_UP, second.left + second.width * 0.75f, y)

        // The check is relative to the second card's new index, so it holds whatever cards
        // surround the pair.
        assertEquals(first, row.getChildAt(row.indexOfChild(second) + 1))
        val saved = activity.getSharedPreferences("launcher_prefs", 0).getString("desktop_card_order", null)!!.split(",")
        // Maps a view back to its stored key through its view id; first throws if no
        // DesktopCardType matches.
        val keyOf = { v: View -> DesktopCardType.all.first { it.viewId == v.id }.key }
        assertTrue(saved.indexOf(keyOf(second)) < saved.indexOf(keyOf(first)))
    }
}
