/*
 * Exercises the desktop's wallpaper controller across four cases. A saved static image shows as a
 * live bitmap, the timed switch moves to the next file in the wallpaper folder, and the manage
 * list opens only when that folder has files. The last case checks that the hub's wallpaper card
 * shows its dialogs in the hub's own activity. Images are real small PNGs in the wallpaper folder
 * on Robolectric's external storage. The hub case also walks the all-files access request: while
 * access is denied, the row starts the system settings screen and marks a pending dialog, and a
 * resume after the grant opens it.
 */
package app.launcher.ui

import android.app.AppOpsManager
import android.content.ContextWrapper
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.os.Environment
import android.os.Looper
import android.provider.Settings
import android.view.View
import app.launcher.nav.NavBarActionGate
import com.fenvevia.qiangu.launcher.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.time.Duration
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class WallpaperControllerTest {

    private fun image(name: String): File {
        // The folder under external storage where the controller looks for wallpapers; mkdirs lets
        // the first image in a test be written.
        val dir = File(Environment.getExternalStorageDirectory(), "QGZM/Wallpapers").apply { mkdirs() }
        return File(dir, name).apply {
            // A real 64x36 PNG, so the decoder gets valid image data.
            outputStream().use { Bitmap.createBitmap(64, 36, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
    }

    @Test
    fun savedStaticWallpaperShowsOnTheDesktop() {
        val saved = image("a.png")
        DesktopIdle.prefs().edit().putString("wallpaper_path", saved.absolutePath).commit()
        val activity = DesktopIdle.start()
        val shown = activity.wallpaperController.currentView?.drawable
        // The check requires a BitmapDrawable whose bitmap has not been recycled, which shows the
        // shown image is still live.
        assertTrue("wallpaper drawable: $shown", shown is BitmapDrawable && !shown.bitmap.isRecycled)
    }

    @Test
    fun timedAutoSwitchMovesToTheNextWallpaper() {
        val first = image("a.png")
        val second = image("b.png")
        DesktopIdle.prefs().edit().putString("wallpaper_path", first.absolutePath)
            .putInt("wallpaper_auto_interval_sec", 30).commit()
        val activity = DesktopIdle.start()
        // Advancing 31 s passes the 30 s interval; the drains and the extra second let the load
        // and the write of the new path finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31))
        DesktopIdle.drain()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        DesktopIdle.drain()
        // With a.png and b.png in the folder, the file after a.png is b.png.
        assertEquals(second.absolutePath, activity.prefs().getString("wallpaper_path", null))
    }

    @Test
    fun manageListOpensTheImportBrowserOnlyWhenWallpapersExist() {
        val activity = DesktopIdle.start()
        // The device's shared storage, asked for the launcher's all-files access.
        ShadowEnvironment.addExternalDir("emulated")
        val wallpapers = activity.wallpaperController
        // No wallpaper saved yet: nothing to manage, the browser stays closed.
        wallpapers.openManageList()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        DesktopIdle.drain()
        // uploadDialog is null when nothing was opened, and the elvis fallback counts that case as
        // not showing.
        assertEquals(false, wallpapers.uploadDialog?.isDialogShowing() ?: false)

        image("a.png")
        // Drops the controller's cached state so the newly written image is seen on the next open.
        wallpapers.resetCache()
        wallpapers.openManageList()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        DesktopIdle.drain()
        val browser = wallpapers.uploadDialog!!
        assertTrue(browser.isDialogShowing())
        // The browser opens in manage mode, which shows as the manage title in its path view.
        assertEquals(activity.getString(R.string.wallpaper_manage_title), browser.pathView.text.toString())
    }

    @Test
    fun theHubsWallpaperCardOpensTheManageDialog() {
        NavBarActionGate.lastActionTimes.fill(0L)
        val (main, hub) = HubIdle.open()
        // The theme page's wallpaper entry leads back to the list that carries the wallpaper card.
        hub.findViewById<View>(R.id.hub_entry_theme).performClick()
        HubIdle.drain()
        // Advances the main looper by one second so the page's delayed work runs before the
        // clicks.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        // The hub's dialogs are windows of the activity the hub runs in, not of the desktop behind it.
        val settings = HubIdle.panel.get()
        hub.findViewById<View>(R.id.hub_theme_schedule_start).performClick()
        val picker = ShadowDialog.getLatestDialog()
        // The picker's context wraps the panel activity, which proves the dialog belongs to the
        // hub's window.
        assertSame(settings, (picker.context as ContextWrapper).baseContext)
        picker.dismiss()
        hub.findViewById<View>(R.id.hub_theme_wallpaper).performClick()
        HubIdle.drain()
        assertEquals(View.VISIBLE, hub.findViewById<View>(R.id.settings_scroll_root).visibility)

        // Without all-files access the manage row asks for it and the dialog waits for the grant.
        ShadowEnvironment.addExternalDir("emulated/0")
        val appOps = shadowOf(main.getSystemService(AppOpsManager::class.java))
        // MODE_IGNORED for the launcher's uid and package makes the all-files access check fail.
        appOps.setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, main.applicationInfo.uid, main.packageName, AppOpsManager.MODE_IGNORED)
        hub.findViewById<View>(R.id.row_wallpaper_manage).performClick()
        HubIdle.drain()
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, shadowOf(main).nextStartedActivity.action)
        // The flag records that the manage dialog should open once access is granted; no dialog
        // exists yet.
        assertTrue(main.pendingManageDialog)
        assertEquals(null, main.wallpaperController.uploadDialog)
        // Granted, the hub's activity resumes and opens it over the hub; with access held, a tap
        // opens it at once.
        appOps.setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, main.applicationInfo.uid, main.packageName, AppOpsManager.MODE_ALLOWED)
        // Pausing and resuming the panel activity runs its resume step, which opens the waiting
        // dialog now that access is allowed.
        HubIdle.panel.pause().resume()
        HubIdle.drain()
        val waited = main.wallpaperController.uploadDialog!!
        assertTrue(waited.isDialogShowing())
        // The popup shares the panel decor view's window token, so it is attached over the hub and
        // not over the desktop.
        assertSame(settings.window.decorView.windowToken, waited.dialog!!.popupWindow.contentView.applicationWindowToken)
        assertFalse(main.pendingManageDialog)
        hub.findViewById<View>(R.id.row_wallpaper_manage).performClick()
        HubIdle.drain()
        // With access held, the tap builds a fresh dialog and shows it at once.
        assertTrue(main.wallpaperController.uploadDialog !== waited && main.wallpaperController.uploadDialog!!.isDialogShowing())
    }
}
