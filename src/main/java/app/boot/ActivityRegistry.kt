package app.boot

import android.app.Activity
import android.content.Context
import com.fenvevia.qiangu.launcher.AppListActivity
import com.fenvevia.qiangu.launcher.MainActivity
import com.fenvevia.qiangu.launcher.MusicAppPickerActivity
import com.fenvevia.qiangu.launcher.NavAppPickerActivity
import com.fenvevia.qiangu.launcher.ShortcutPickerActivity
import java.lang.ref.WeakReference

/** The launcher's live activities, as the resume and navigation code looks them up. */
object ActivityRegistry {

    val mainActivityRef: WeakReference<MainActivity>?
        get() = app.boot.mainActivityRef

    val mainActivity: WeakReference<MainActivity>?
        get() = app.boot.mainActivityRef

    fun getVisibleAppList(): AppListActivity? = visibleAppList
    fun currentAppList(): AppListActivity? = visibleAppList
    fun currentShortcutPicker(): ShortcutPickerActivity? = visibleShortcutPicker
    fun currentMusicAppPicker(): MusicAppPickerActivity? = visibleMusicPicker
    fun currentNavAppPicker(): NavAppPickerActivity? = visibleNavPicker

    fun refreshNavBar() = requestNavSync()

    /** Bottom padding that keeps a full-screen list clear of the launcher's own nav bar. */
    fun appListPadding(context: Context): Int =
        if (isNavBarVisible) LauncherSystemBars.getNavBarHeight(context) else 0

    /** A secondary window takes the current system-bar style again. */
    fun reapplyWindowStyle(activity: Activity) {
        LauncherSystemBars.applySystemBarStyle(activity)
    }
}
