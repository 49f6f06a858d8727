package app.launcher.ui

import android.media.MediaMetadataRetriever
import android.os.Environment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import android.os.Looper
import com.fenvevia.qiangu.launcher.MainActivity
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.TimeUnit
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource
import java.io.File

/** Down-scaling of video wallpapers larger than the screen (named PlayerRegistry by callers). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1920dp-h720dp-land-mdpi")
class VideoWallOptimizerTest {
    @Test
    fun videoWallpaperLargerThanTheScreenIsScheduledForDownScaling() {
        val dir = File(Environment.getExternalStorageDirectory(), "QGZM/Wallpapers").apply { mkdirs() }
        val video = File(dir, "big.mp4").apply { writeBytes(ByteArray(4096) { it.toByte() }) }
        val source = DataSource.toDataSource(video.absolutePath)
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "3840")
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "2160")
        DesktopIdle.prefs().edit().putBoolean("dynamic_wallpaper_enabled", true)
            .putString("wallpaper_path", video.absolutePath).commit()

        Robolectric.buildActivity(MainActivity::class.java).setup()
        // The desktop's own loads run step by step until the transcode is built (its start, posted
        // to the main thread, would fail on these stand-in bytes and free the slot).
        var waited = 0
        while (VideoWallOptimizer.currentTransformer == null && waited++ < 200) {
            BackgroundExecutors.primaryExecutor.submit {}.get(10, TimeUnit.SECONDS)
            shadowOf(Looper.getMainLooper()).runOneTask()
            Thread.sleep(20)
        }
        // The transcode to the screen's height is built for this source and holds the one slot.
        assertTrue("transformer for ${VideoWallOptimizer.currentKey}", VideoWallOptimizer.currentTransformer != null)
        assertTrue(VideoWallOptimizer.currentKey!!, VideoWallOptimizer.currentKey!!.matches(Regex("h720_[0-9a-f]{24}\\.mp4")))
        assertEquals(MediaFileUtils.canonicalPath(video.absolutePath), VideoWallOptimizer.currentPath)
    }
}
