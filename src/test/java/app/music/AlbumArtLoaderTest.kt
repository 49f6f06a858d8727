/*
 * Checks that loadAlbumArt passes over a 16x16 album art bitmap and uses the display icon instead,
 * scaling 1024x768 down to 512x384. That is half on each side, which keeps the 4:3 ratio.
 */
package app.music

import android.graphics.Bitmap
import android.media.MediaMetadata
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AlbumArtLoaderTest {
    @Test
    fun tinyAlbumArtIsSkippedAndALargeIconIsScaledDown() {
        val meta = MediaMetadata.Builder()
            .putBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART, Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888))
            .putBitmap(MediaMetadata.METADATA_KEY_DISPLAY_ICON, Bitmap.createBitmap(1024, 768, Bitmap.Config.ARGB_8888))
            .build()
        // The !! turns a null result into a failing test.
        val art = AlbumArtLoader.loadAlbumArt(RuntimeEnvironment.getApplication(), meta)!!
        assertEquals(512 to 384, art.width to art.height)
    }
}
