/*
 * Covers the wallpaper controller's jobs on a 1280x480 landscape screen. These are the chosen file
 * surviving start and a pause and resume, an uploaded file announced by broadcast becoming the
 * wallpaper, a horizontal swipe moving to the next file, and the hub's interval control, swipe
 * toggle and upload QR code. The chosen wallpaper is checked through the wallpaper_path
 * preference. Where noted, DialogHelper.lastBitmapKey must also equal the canonical path of that
 * file. The idle helper advances the main looper and then drains the desktop's other queues so
 * timed and background steps complete.
 */
package app.launcher.ui

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.net.ConnectivityManager
import android.net.LinkAddress
import android.net.LinkProperties
import android.os.Environment
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import com.fenvevia.qiangu.launcher.R
import com.fenvevia.qiangu.launcher.WallpaperUploadService
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h480dp-land")
class WallpaperJobsTest {

    /**
     * The default directory is the wallpaper folder; passing another directory writes images that
     * must not count as wallpapers.
     */
    private fun image(name: String, dir: File = File(Environment.getExternalStorageDirectory(), "QGZM/Wallpapers")): File {
        dir.mkdirs()
        return File(dir, name).apply {
            outputStream().use { Bitmap.createBitmap(64, 36, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
    }

    /**
     * Advances the main looper's clock by the given seconds, then drains whatever work those steps
     * handed to the desktop's other queues.
     */
    private fun idle(seconds: Long) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))
        DesktopIdle.drain()
    }

    @Test
    fun theChosenWallpaperStaysAfterStartAndReturnAndOnlyTheFolderCounts() {
        val a = image("a.png")
        image("b.png")
        image("c.jpg")
        // An image elsewhere on the storage is no wallpaper.
        image("photo.png", File(Environment.getExternalStorageDirectory(), "Download"))
        DesktopIdle.prefs().edit().putString("wallpaper_path", a.absolutePath).commit()
        val activity = DesktopIdle.start()
        idle(3)
        assertEquals(a.absolutePath, activity.prefs().getString("wallpaper_path", null))
        assertEquals(MediaFileUtils.canonicalPath(a.absolutePath), DialogHelper.lastBitmapKey)
        // The pair is 3 to 0: the three folder images give the first count, and the Download image
        // appears in neither.
        assertEquals(3 to 0, activity.wallpaperController.getCounts())
        // Back to the desktop: the resume step keeps the same file.
        activity.wallpaperController.onPause()
        // Pause then resume, in the order the activity lifecycle calls them.
        activity.wallpaperController.onResume()
        idle(3)
        assertEquals(a.absolutePath, activity.prefs().getString("wallpaper_path", null))
    }

    @Test
    fun anUploadedWallpaperIsAppliedAndStays() {
        val a = image("a.png")
        image("b.png")
        DesktopIdle.prefs().edit().putString("wallpaper_path", a.absolutePath).commit()
        val activity = DesktopIdle.start()
        idle(2)
        val uploaded = image("phone.png")
        // The broadcast is limited to the launcher's package, and its extra carries the new file's
        // path.
        activity.sendBroadcast(Intent("com.fenvevia.qiangu.launcher.WALLPAPER_UPLOAD_OK").setPackage(activity.packageName)
            .putExtra("wallpaper_uploaded_path", uploaded.absolutePath))
        idle(3)
        assertEquals(uploaded.absolutePath, activity.prefs().getString("wallpaper_path", null))
        assertEquals(MediaFileUtils.canonicalPath(uploaded.absolutePath), DialogHelper.lastBitmapKey)
    }

    @Test
    fun swipingTheDesktopChangesTheWallpaper() {
        val a = image("a.png")
        val b = image("b.png")
        DesktopIdle.prefs().edit().putString("wallpaper_path", a.absolutePath).commit()
        val activity = DesktopIdle.start()
        idle(2)
        assertEquals(a.absolutePath, activity.prefs().getString("wallpaper_path", null))
        val root = activity.binding().rootLayout
        // Swipe along the bottom edge from 80% to 30% of the width, a right-to-left move.
        val y = root.height - 2f
        DesktopIdle.touch(root, MotionEvent.ACTION_DOWN, root.width * 0.8f, y)
        DesktopIdle.touch(root, MotionEvent.ACTION_MOVE, root.width * 0.3f, y)
        // Drained between move and up so the move is handled before the gesture ends.
        DesktopIdle.drain()
        DesktopIdle.touch(root, MotionEvent.ACTION_UP, root.width * 0.3f, y)
        idle(1)
        // The right-to-left swipe from a.png selects b.png, the next file.
        assertEquals(b.absolutePath, activity.prefs().getString("wallpaper_path", null))
    }

    @Test
    fun theHubsIntervalControlTurnsOnTheTimedSwitchAndItsSwipeRowIsStored() {
        val a = image("a.png")
        val b = image("b.png")
        DesktopIdle.prefs().edit().putString("wallpaper_path", a.absolutePath).commit()
        val (main, hub) = HubIdle.open()
        val seek = hub.findViewById<SeekBar>(R.id.wallpaper_auto_interval_seek)!!
        seek.progress = 30
        // Setting progress in code does not mark the change as coming from the user, so the
        // listener is called directly with fromUser true, as a user drag would.
        shadowOf(seek).onSeekBarChangeListener.onProgressChanged(seek, 30, true)
        assertEquals(30, main.prefs().getInt("wallpaper_auto_interval_sec", 0))
        // The value label shows the seconds with an s suffix.
        assertEquals("30s", hub.findViewById<TextView>(R.id.wallpaper_auto_interval_value)!!.text.toString())
        idle(31)
        // 31 s passes the 30 s interval, and the extra second lets the switch and its preference
        // write finish.
        idle(1)
        assertEquals(b.absolutePath, main.prefs().getString("wallpaper_path", null))
        // The card's swipe row turns the desktop swipe off.
        hub.findViewById<View>(R.id.row_wallpaper_swipe)!!.findViewById<CompoundButton>(R.id.switch_widget)!!.performClick()
        // The read defaults to true, so false can only come from the toggle's write.
        assertEquals(false, main.prefs().getBoolean("wallpaper_swipe_enabled", true))
    }

    @Test
    fun withUploadOnTheCardShowsTheUploadAddressAsACodeAPhoneCanScan() {
        image("a.png")
        val (main, hub) = HubIdle.open()
        // The car is on a Wi-Fi network.
        val cm = main.getSystemService(ConnectivityManager::class.java)
        // Gives the active network an address; the encoded URL is built from it.
        shadowOf(cm).setLinkProperties(cm.activeNetwork, LinkProperties().apply { addLinkAddress(LinkAddress("192.168.1.20/24")) })
        hub.findViewById<CompoundButton>(R.id.wallpaperUploadSwitch)!!.performClick()
        HubIdle.drain()
        // With upload on, the preview holds the QR code as a bitmap.
        val code = (hub.findViewById<ImageView>(R.id.wallpaperPreview)!!.drawable as BitmapDrawable).bitmap
        val pixels = IntArray(code.width * code.height).also { code.getPixels(it, 0, code.width, 0, 0, code.width, code.height) }
        // ZXing decodes the ARGB pixels through a luminance source and a hybrid binarizer.
        val read = QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(code.width, code.height, pixels))))
        // The expected URL is http, the network address, the service's configured port and a
        // trailing slash.
        assertEquals("http://192.168.1.20:${WallpaperUploadService.configuredPort()}/", read.text)
    }
}
