package app.launcher.ui

import android.os.Looper
import android.view.MotionEvent
import android.view.View
import com.fenvevia.qiangu.launcher.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

/** The top hub's tile grid and its drag reorder, wired by the desktop's appearance controller. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1920dp-h720dp-land")
class TopHubControllerTest {
    private fun screen(view: View): IntArray = IntArray(2).also { view.getLocationOnScreen(it) }

    @Test
    fun draggedTileSwapsWithItsNeighbourAndADraggedBarMovesItsRow() {
        // The top hub pinned open, so it shows on the desktop.
        DesktopIdle.prefs().edit().putBoolean("top_hub_pinned", true).commit()
        val activity = DesktopIdle.start()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        val grid = activity.findViewById<View>(R.id.top_hub_grid)
        val range = activity.findViewById<View>(R.id.top_hub_tile_range)
        val consumption = activity.findViewById<View>(R.id.top_hub_tile_consumption)
        val soc = activity.findViewById<View>(R.id.top_hub_tile_soc)
        val journey = activity.findViewById<View>(R.id.top_hub_tile_journey)
        // Both bars above the grid rows, the tiles four to a row in their default order.
        assertTrue("range at ${screen(range).toList()} width ${range.width}", range.width > 0 && screen(journey)[1] < screen(range)[1])
        assertTrue(screen(soc)[1] < screen(journey)[1])
        assertTrue(screen(range)[0] < screen(consumption)[0])

        // A long press lifts the range tile; past its neighbour's centre the two swap places.
        var x = screen(range)[0] + range.width / 2f
        var y = screen(range)[1] + range.height / 2f
        DesktopIdle.touch(grid, MotionEvent.ACTION_DOWN, x, y)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100))
        DesktopIdle.touch(grid, MotionEvent.ACTION_MOVE, x + 2, y)
        DesktopIdle.touch(grid, MotionEvent.ACTION_MOVE, x + range.width * 0.8f, y)
        DesktopIdle.touch(grid, MotionEvent.ACTION_MOVE, x + range.width * 0.9f, y)
        DesktopIdle.touch(grid, MotionEvent.ACTION_UP, x + range.width * 0.9f, y)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        val prefs = activity.getSharedPreferences("launcher_prefs", 0)
        assertEquals("consumption,range", prefs.getString("top_hub_order", null)!!.split(",").take(2).joinToString(","))
        assertTrue(screen(consumption)[0] < screen(range)[0])

        // The SOC bar dragged below the journey bar takes the journey bar's row, and the rows are kept.
        x = screen(soc)[0] + soc.width - 4f
        y = screen(soc)[1] + soc.height / 2f
        DesktopIdle.touch(grid, MotionEvent.ACTION_DOWN, x, y)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100))
        DesktopIdle.touch(grid, MotionEvent.ACTION_MOVE, x, y + 2)
        DesktopIdle.touch(grid, MotionEvent.ACTION_MOVE, x, y + soc.height * 1.2f)
        DesktopIdle.touch(grid, MotionEvent.ACTION_MOVE, x, y + soc.height * 1.3f)
        DesktopIdle.touch(grid, MotionEvent.ACTION_UP, x, y + soc.height * 1.3f)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals("bar:journey,bar:soc,grid,grid", prefs.getString("top_hub_row_stack", null))
        assertTrue(screen(journey)[1] < screen(soc)[1])
    }
}
