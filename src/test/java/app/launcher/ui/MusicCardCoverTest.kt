/*
 * Starts the desktop and checks that the music card's album flipper holds two children. It then
 * asks MusicPlaybackHub for a snapshot and waits until the flipper's current image has a drawable
 * and the card reports albumShown.
 */
package app.launcher.ui

import android.widget.ImageView
import app.music.MusicPlaybackHub
import com.fenvevia.qiangu.launcher.ac.CoreTestHost.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MusicCardCoverTest {
    @Test
    fun theMusicCardsFlipperShowsTheCoverOfTheSnapshot() {
        val activity = DesktopIdle.start()
        val flipper = activity.binding().vfKugouAlbum
        assertEquals(2, flipper.childCount)
        // The hub's snapshot (nothing playing) reaches the card, which shows the placeholder cover.
        MusicPlaybackHub.requestUpdate(true, false)
        assertTrue(waitFor { (flipper.currentView as ImageView).drawable != null })
        assertTrue(activity.musicCard.albumShown)
    }
}
