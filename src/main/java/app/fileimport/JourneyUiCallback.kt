package app.fileimport

import android.webkit.MimeTypeMap
import androidx.core.content.FileProvider
import app.boot.LauncherHelper
import app.cynetor.CyneTorMonitor
import app.cynetor.CyneTorPanel
import app.launcher.ui.DesktopWidgetHost
import app.launcher.ui.HubType
import app.launcher.ui.MusicCoverController
import app.launcher.ui.NavBarStyler
import app.launcher.ui.ReceivePanelController
import app.launcher.ui.ToastHelper
import app.launcher.ui.TrunkOpenCallback
import app.launcher.ui.WallpaperController
import app.localmusic.PlaylistState
import app.settings.PanelController
import app.solvivia.DoorConfig
import app.solvivia.SolviViaEngine
import app.weather.DesktopWeatherSnapshot
import com.fenvevia.qiangu.launcher.R
import java.io.File
import java.util.Locale
import kotlin.jvm.internal.Lambda
import kotlin.jvm.internal.Ref

/**
 * Small UI callbacks; [kind] selects the job and the type [owner] has:
 * 2 file picked for a door sound (CyneTorPanel), 4 is a folder checked (PlaylistState),
 * 8 vehicle media UI answer (MusicCoverController), 10 ADB state changed (DesktopWidgetHost),
 * 15 import the picked wallpaper files (WallpaperController), 16 new weather (NavBarStyler),
 * 17 open a received file (ReceivePanelController), 18 toggle a wallpaper file in the import
 * selection (FileImportController), 19 pick or unpick a font file in the font browser
 * (FileImportController), 22 show a settings page in the overlay (HubType),
 * 25 live value of a rule condition key (the first missing key goes into a Ref.ObjectRef).
 */
class JourneyUiCallback(
    val kind: Int,
    val owner: Any?,
) : Lambda<Any?>(1), (Any?) -> Any?, () -> Any?, Runnable {

    override fun run() {
        invoke(null)
    }

    override fun invoke(): Any? = invoke(null)

    override fun invoke(p1: Any?): Any? {
        when (kind) {
            2 -> {
                val panel = owner as CyneTorPanel
                val view = panel.rootProvider.invoke() as android.view.View? ?: return Unit
                panel.loadFile(view, p1 as File)
            }
            4 -> return (owner as PlaylistState).selectedFolders.contains((p1 as File).absolutePath)
            8 -> {
                val controller = owner as MusicCoverController
                // The vehicle media answer is handled like the open-music fallback: 0 opens nothing.
                TrunkOpenCallback(controller.host, false).invoke(p1)
            }
            10 -> (owner as DesktopWidgetHost).refreshStatusIcons()
            15 -> {
                val controller = owner as WallpaperController
                val activity = controller.activity
                val files = (p1 as List<*>).filterIsInstance<File>()
                val dir = LauncherHelper.getWallpaperDir(activity)
                if (dir == null || files.isEmpty()) {
                    controller.showToast(R.string.wallpaper_manage_no_file)
                    return Unit
                }
                activity.backgroundExecutor.execute {
                    val copied = files.count { file ->
                        runCatching { file.copyTo(File(dir, file.name), overwrite = true) }.isSuccess
                    }
                    activity.mainHandler.post {
                        controller.resetCache()
                        controller.showToast(if (copied > 0) R.string.import_done else R.string.file_import_failed)
                        controller.getView()?.let { controller.updateCountLabels(it, null) }
                    }
                }
            }
            16 -> {
                val styler = owner as NavBarStyler
                // The repository calls its listeners on its loader thread; the card binds on the main thread.
                styler.activity.mainHandler.post { if (styler.active) styler.bindWeather(p1 as DesktopWeatherSnapshot) }
            }
            17 -> {
                val controller = owner as ReceivePanelController
                val activity = controller.host
                val file = p1 as File
                val uri = runCatching {
                    FileProvider.getUriForFile(activity, activity.packageName + ".fileprovider", file)
                }.getOrNull()
                val extension = file.extension.lowercase(Locale.ROOT)
                val mime = if (extension == "apk") "application/vnd.android.package-archive"
                else MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension) ?: "*/*"
                if (uri == null || !controller.openWithChooser(uri, mime, false)) {
                    ToastHelper.showResource(activity, false, R.string.toast_open_failed)
                }
            }
            18 -> {
                val controller = owner as FileImportController
                if (!controller.isDialogShowing()) return Unit
                @Suppress("UNCHECKED_CAST")
                val picked = controller.selection as LinkedHashSet<File>
                val file = p1 as File
                if (!picked.remove(file)) picked.add(file)
                controller.updateImportButton()
            }
            19 -> {
                val controller = owner as FileImportController
                if (!controller.isDialogShowing()) return Unit
                val path = (p1 as File).absolutePath
                controller.selection = if (controller.selection == path) null else path
                controller.updateImportButton()
            }
            22 -> PanelController.navigateTo(owner as HubType, null)
            25 -> {
                @Suppress("UNCHECKED_CAST")
                val firstMissing = owner as Ref.ObjectRef<Any?>
                val key = p1 as String
                val door = DoorConfig.values().firstOrNull { it.name == key }
                val value = door?.let { CyneTorMonitor.getCachedState(SolviViaEngine.doorPosition(it)) }
                if (value == null && firstMissing.element == null) firstMissing.element = key
                return value
            }
            else -> throw IllegalStateException("JourneyUiCallback kind $kind")
        }
        return Unit
    }
}
