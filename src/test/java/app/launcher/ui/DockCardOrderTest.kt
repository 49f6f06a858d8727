/*
 * Stores a card order, starts the desktop in a wide landscape layout and checks that the dock row
 * follows that order. It then drags the first card past the second and checks that the swap is
 * saved. The drag is a press held for 1100 ms, a small move, a move to 75% across the neighbour
 * and a release, each dispatched to the row.
 */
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

/** Every dock card, the scrolled ones too, stands in the reorder row in the saved order and drags. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h480dp-land")
class DockCardOrderTest {
    @Test
    fun dockCardsFollowTheSavedOrderAndTheJourneyCardDragsPastTheMusicCard() {
        // Five keys are stored, and the row holds eleven children, whose first five follow this
        // order.
        DesktopIdle.prefs().edit().putString("desktop_card_order", "journey,music,tyre,weather,engine").commit()
        val activity = DesktopIdle.start()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        val row = activity.binding().cardRow
        val ids = (0 until row.childCount).map { row.getChildAt(it).id }
        assertEquals(listOf(R.id.card_fourth, R.id.card_fifth, R.id.bottom_card_two, R.id.bottom_card_three, R.id.card_second), ids.take(5))
        assertEquals(11, ids.size)

        val journey = row.getChildAt(0)
        val music = row.getChildAt(1)
        // The message records visibility and width, so a row that was never laid out shows in the
        // failure.
        assertTrue("journey ${journey.visibility} ${journey.width}, music ${music.visibility}", journey.isShown && music.isShown && journey.width > 0)
        val y = journey.top + journey.height / 2f
        val startX = journey.left + journey.width / 2f
        DesktopIdle.touch(row, MotionEvent.ACTION_DOWN, startX, y)
        // Holding for 1100 ms of looper time lifts the card before any move.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100))
        // A 2 px move starts the drag without reaching a neighbour.
        DesktopIdle.touch(row, MotionEvent.ACTION_MOVE, startX + 2, y)
        // Three quarters across the music card is past its centre, so the cards swap.
        val past = music.left + music.width * 0.75f
        DesktopIdle.touch(row, MotionEvent.ACTION_MOVE, past, y)
        DesktopIdle.touch(row, MotionEvent.ACTION_UP, past, y)

        assertEquals(listOf(music, journey), listOf(row.getChildAt(0), row.getChildAt(1)))
        // The saved order in launcher_prefs now begins with music, then journey.
        val saved = activity.getSharedPreferences("launcher_prefs", 0).getString("desktop_card_order", null)!!.split(",")
        assertEquals(listOf("music", "journey"), saved.take(2))
    }
}
