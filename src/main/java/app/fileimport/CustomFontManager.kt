/*
 * Manages one user-chosen UI font kept in a shared external fonts folder. An import checks a copy
 * in a staging file, removes other "ui_font" files, places the new one, records its display name
 * in preferences and primes the Typeface cache. loadCustomTypeface finds the current font, first
 * moving a leftover copy out of internal storage, and reuses the cached Typeface while the file's
 * path, length and modification time stay the same. refreshViews reaches the visible activities,
 * overlays and dialogs it knows about and reapplies the font to their TextViews, putting
 * sans-serif back on views it changed earlier when no font is set.
 */
package app.fileimport

import android.content.Context
import android.graphics.Typeface
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.fenvevia.qiangu.launcher.R

import app.launcher.ServiceController
import app.launcher.nav.NavigationHelper
import app.launcher.ui.PromptDialogUtil
import app.localmusic.LocalMusicUtils
import app.lyrics.LyricWindowController
import app.overlay2.ReleaseFlags
import app.settings.PanelController
import app.statusbar.AttachRetryTask
import app.statusbar.StatusBarCover
import app.boot.AppContextHolder
import app.boot.AppListOverlay
import app.boot.LanguageManager
import app.boot.LauncherHelper
import app.boot.NavBarOverlay
import app.update.OverlayManager

import java.io.File
import java.util.Locale
import java.util.concurrent.atomic.AtomicReference

object CustomFontManager {

    private const val TAG = "CustomFont"
    private const val KEY_DISPLAY_NAME = "custom_font_display_name"
    private const val PREFS_NAME = "launcher_prefs"

    /**
     * Recomputed on each access, so it follows the current external storage root.
     */
    private val FontsDir: File
        get() = File(Environment.getExternalStorageDirectory(), "QGZM/Fonts")

    /**
     * Compared against lowercased extensions from getFileExtension, so "FONT.TTF" also matches.
     */
    private val supportedExtensions = setOf("ttf", "otf")

    /**
     * Holds "path:length:mtime" of the file behind cachedTypeface; it is null when no parsed font
     * is cached.
     */
    @Volatile
    var cachedFontKey: String? = null

    val cachedTypeface = AtomicReference<Typeface?>(null)
    /**
     * Limits the placeFileInExternal fallback of the migration to one attempt per process.
     */
    @Volatile private var migrationAttempted = false

    /**
     * 按字体文件缓存 Typeface。若文件路径/大小/mtime 变化，则重新创建 Typeface。
     */
    fun loadCustomTypeface(context: Context): Typeface? {
        // With no font file the cache is cleared, so a removed font stops being applied on the
        // next load.
        val fontFile = resolveCustomFontFile(context)
        if (fontFile == null) {
            cachedTypeface.set(null)
            cachedFontKey = null
            return null
        }

        // Builds a key such as "/x/ui_font.ttf:52000:1000", so replacing the file, even under the
        // same name, changes its length or mtime and forces a new parse.
        val key = buildString {
            append(fontFile.absolutePath)
            append(':')
            append(fontFile.length())
            append(':')
            append(fontFile.lastModified())
        }

        if (key == cachedFontKey) return cachedTypeface.get()

        // createFromFile can throw on an unreadable or malformed file, and runCatching turns that
        // into null.
        val typeface = runCatching { Typeface.createFromFile(fontFile) }
            .getOrNull()

        if (typeface == null) {
            Log.w(TAG, "createFromFile failed: ${fontFile.name}")
        }

        cachedTypeface.set(typeface)
        // A failed parse leaves the key null, so the next call tries the file again instead of
        // reusing a cached failure.
        cachedFontKey = if (typeface != null) key else null
        return typeface
    }

    /**
     * On success the Result holds the stored display name; on failure it holds an
     * IllegalArgumentException whose message is a localized string.
     */
    fun importFontFile(context: Context, source: File): Result<String> {
        val appCtx = context.applicationContext
        val localizer = AppContextHolder.ContextUtils
        val ctx = localizer.wrapContext(appCtx)

        if (!isValidFontFile(source)) {
            return Result.failure(IllegalArgumentException(ctx.getString(R.string.font_import_invalid)))
        }
        // Rejects sources larger than 24 MiB, which is 25,165,824 bytes.
        if (source.length() > 24L * 1024L * 1024L) {
            return Result.failure(IllegalArgumentException(ctx.getString(R.string.font_import_too_large)))
        }

        val ext = getFileExtension(source.name)
        val displayName = source.name
        FontsDir.mkdirs()
        // Keeps the source extension in lowercase, so "MyFont.OTF" becomes "ui_font.otf".
        val target = File(FontsDir, "ui_font.$ext")
        // Copies into the app cache first, so a partial or broken copy never lands in the fonts
        // folder.
        val staging = File(appCtx.cacheDir, "ui_font.importing")

        val enCtx = localizer.wrapContext(appCtx)

        return runCatching {
            source.inputStream().buffered().use { input ->
                staging.outputStream().buffered().use { output -> input.copyTo(output) }
            }

            // Parses the staged copy before anything in the fonts folder is touched, so a corrupt
            // import leaves the current font in place.
            val testTypeface = runCatching { Typeface.createFromFile(staging) }
                .getOrNull()
                ?: run {
                    staging.delete()
                    throw IllegalArgumentException(enCtx.getString(R.string.font_import_corrupt))
                }

            // Deletes other "ui_font" files, e.g. an old ui_font.ttf when importing an .otf, so
            // findCustomFontFile can only pick the new one; a file with the target's own name is
            // left for placeFileInExternal.
            FontsDir.listFiles()
                ?.filter { it.isFile && it.name.startsWith("ui_font") && it.name != target.name }
                ?.forEach { deleteFileFromExternal(appCtx, it) }

            // A null result from placeFileInExternal is reported as having no usable storage.
            val placed = placeFileInExternal(appCtx, staging, target)
                ?: run {
                    staging.delete()
                    throw IllegalArgumentException(enCtx.getString(R.string.font_import_no_storage))
                }

            runCatching { staging.delete() }

            // Keeps only the text after the last '/' or '\\' as the stored name.
            val finalDisplayName = displayName.substringAfterLast('/').substringAfterLast('\\')
            // commit writes synchronously, so getCustomFontDisplayName sees the new name as soon
            // as this returns.
            appCtx.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putString(KEY_DISPLAY_NAME, finalDisplayName)
                .commit()

            // 预热缓存
            val fontFile = resolveExternalFileForRead(appCtx, placed) ?: placed
            // Primes the cache with the already parsed Typeface and a key built the same way as in
            // loadCustomTypeface, so the next load can skip parsing when it resolves the same
            // file.
            cachedTypeface.set(testTypeface)
            cachedFontKey = buildString {
                append(fontFile.absolutePath)
                append(':')
                append(fontFile.length())
                append(':')
                append(fontFile.lastModified())
            }

            Log.i(TAG, "imported $finalDisplayName -> ${placed.name}")
            finalDisplayName
        }.onFailure { ex ->
            staging.delete()
            // Reached for any failure in the block, including a failed copy, and removes the
            // staging file in every such case.
            Log.w(TAG, "import failed: ${ex.message}")
        }
    }

    private fun resolveCustomFontFile(context: Context): File? {
        val appCtx = context.applicationContext
        val externalFont = findCustomFontFile()

        // 首次迁移：将内部缓存的字体拷贝到外部，然后删除内部缓存
        if (externalFont == null) {
            // Looks for the first non-empty "ui_font" file left in the internal custom_fonts
            // folder.
            val orphan = File(appCtx.applicationContext.filesDir, "custom_fonts")
                .listFiles()?.firstOrNull { it.isFile && it.name.startsWith("ui_font") && it.length() > 0L }

            if (orphan != null) {
                FontsDir.mkdirs()
                val target = File(FontsDir, orphan.name)
                val success = runCatching {
                    // With overwrite false, copyTo throws if the target already exists, and
                    // getOrElse then turns that into a failed migration.
                    orphan.copyTo(target, false)
                    target.isFile && target.length() > 0L
                }.getOrElse { false }

                if (success) {
                    runCatching { orphan.delete() }
                    Log.i(TAG, "migrated font -> ${target.absolutePath}")
                } else if (!migrationAttempted) {
                    migrationAttempted = true
                    placeFileInExternal(appCtx, orphan, target)?.let {
                        runCatching { orphan.delete() }
                        Log.i(TAG, "migrated font via place -> ${it.absolutePath}")
                    }
                }
            }
        }

        // Scans again, so a font just moved in by the migration is found.
        val fontFile = findCustomFontFile() ?: return null
        // 优先使用 resolveExternalFileForRead 给出的可读文件，否则在原文件可读时直接使用
        val tmpFile = resolveExternalFileForRead(appCtx, fontFile)
        // Prefers the file from resolveExternalFileForRead; otherwise the found file is used only
        // if it is readable, else null.
        return tmpFile ?: fontFile.takeIf { it.canRead() }
    }

    /**
     * Prefers a "ui_font" file and otherwise takes the most recently modified font; it returns
     * null when the folder is missing or holds no font.
     */
    private fun findCustomFontFile(): File? =
        FontsDir.takeIf { it.isDirectory }
            ?.listFiles()
            ?.filter { isFontFile(it) }
            ?.let { files ->
                files.firstOrNull { it.name.startsWith("ui_font") }
                    ?: files.maxByOrNull { it.lastModified() }
            }

    /**
     * Unlike isFontFile, it also requires that the file can be read.
     */
    fun isValidFontFile(file: File): Boolean =
        file.isFile && file.canRead() && file.length() > 0L &&
            getFileExtension(file.name) in supportedExtensions

    /** A font file this manager placed in the shared fonts folder (named "ui_font.*"). */
    fun isManagedFont(file: File): Boolean = file.name.startsWith("ui_font") && isFontFile(file)

    /** A picked font file that can be imported, or a folder holding one. */
    fun hasValidFont(file: File): Boolean =
        if (file.isDirectory) file.listFiles()?.any { isValidFontFile(it) } == true else isValidFontFile(file)

    private fun isFontFile(file: File): Boolean =
        file.isFile && file.length() > 0L &&
            getFileExtension(file.name) in supportedExtensions

    /**
     * "a.TTF" gives "ttf", while "a." and "noext" both give an empty extension.
     */
    private fun getFileExtension(name: String): String {
        val dot = name.lastIndexOf('.')
        return if (dot < 0 || dot == name.lastIndex) "" else name.substring(dot + 1).lowercase(Locale.ROOT)
    }

    /**
     * Uses the stored name unless it is blank, else the name of the font file that is currently
     * found.
     */
    fun getCustomFontDisplayName(context: Context): String? {
        val name = context.applicationContext
            .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getString(KEY_DISPLAY_NAME, null)
            ?.takeUnless { it.isBlank() }
        return name ?: findCustomFontFile()?.name
    }

    /**
     * 将自定义字体应用到视图层级中所有 TextView。
     * @param view 需要刷新的根视图。若为 null，则改为刷新主界面面板；其余已附加的窗口与弹窗总会刷新。
     */
    fun refreshViews(view: View?) {
        // The main activity is used only while it is alive and its content is both ready and
        // visible.
        val mainActivity = LauncherHelper.mainActivityRef?.get()
            ?.takeIf { !it.isFinishing && !it.isDestroyed && it.isContentReady() && it.isContentVisible() }
        if (mainActivity != null) {
            applyFontToView(mainActivity.window?.decorView)
            mainActivity.onCustomFontChanged()
        }

        // An explicit view is refreshed; without one, the current panel's root is refreshed, and
        // only when a panel holder exists.
        if (view != null) {
            applyFontToView(view)
        } else if (mainActivity != null) {
            mainActivity.panelHolder?.let { mainActivity.currentPanel()?.rootView?.let(::applyFontToView) }
        }

        NavBarOverlay.attachedRootRef?.get()?.let(::applyFontToView)
        // When a marquee is running with a title, it is turned off and then set back to the
        // playing state, so the scrolling text is drawn again.
        NavBarOverlay.edgeBarRef?.get()?.let { cardCtrl ->
            if (cardCtrl.marqueeRunning && cardCtrl.title.isNotEmpty()) {
                cardCtrl.updateMarquee(false)
                cardCtrl.updateMarquee(cardCtrl.isPlaying())
            }
        }
        // The reattach task runs at once on the main thread, and from any other thread it is
        // posted to the status bar's main handler.
        val reattachTask = AttachRetryTask(1)
        if (Looper.myLooper() == Looper.getMainLooper()) {
            reattachTask.run()
        } else {
            StatusBarCover.mainHandler.post(reattachTask)
        }

        LyricWindowController.requestRedraw()
        AppListOverlay.overlayState.refreshFont()
        val visibleAppList = LauncherHelper.visibleAppListActivity()
        if (visibleAppList != null && !visibleAppList.isFinishing && !visibleAppList.isDestroyed) {
            applyFontToView(visibleAppList.window?.decorView ?: visibleAppList.findViewById(android.R.id.content))
        }
        ServiceController.current.refreshFont()

        val visiblePicker = LauncherHelper.visibleShortcutPickerActivity()
        if (visiblePicker != null && !visiblePicker.isFinishing && !visiblePicker.isDestroyed) {
            applyFontToView(visiblePicker.window?.decorView ?: visiblePicker.findViewById(android.R.id.content))
        }
        NavigationHelper.popupHelper.refreshFont()

        val musicPicker = LauncherHelper.visibleMusicAppPickerActivity()
        if (musicPicker != null && !musicPicker.isFinishing && !musicPicker.isDestroyed) {
            applyFontToView(musicPicker.window?.decorView ?: musicPicker.findViewById(android.R.id.content))
        }

        val navAppPicker = LauncherHelper.visibleNavAppPickerActivity()
        if (navAppPicker != null && !navAppPicker.isFinishing && !navAppPicker.isDestroyed) {
            applyFontToView(navAppPicker.window?.decorView ?: navAppPicker.findViewById(android.R.id.content))
        }

        val localMusic = LocalMusicUtils.getActiveActivity()
        if (localMusic != null && !localMusic.isFinishing && !localMusic.isDestroyed) {
            applyFontToView(localMusic.window?.decorView)
        }
        PanelController.panelState.refreshFont()

        val settingsActivity = LanguageManager.visibleSettingsActivity()
        if (settingsActivity != null && !settingsActivity.isFinishing && !settingsActivity.isDestroyed) {
            applyFontToView(settingsActivity.window?.decorView)
        }

        // Each dialog is refreshed inside runCatching, so a failure there does not stop the rest
        // of the refresh.
        PromptDialogUtil.pendingDialog
            ?.takeIf { it.isShowing() }
            ?.let { dialog -> runCatching { applyFontToView(dialog.popupWindow.contentView) } }
        PromptDialogUtil.currentPromptDialog
            ?.takeIf { it.isShowing() }
            ?.let { dialog -> runCatching { applyFontToView(dialog.popupWindow.contentView) } }
        OverlayManager.overlayView?.let(::applyFontToView)

        if (ReleaseFlags.modeOverlay?.isShowing() == true) {
            ReleaseFlags.modeOverlay?.takeIf { it.isShowing() }?.run {
                applyFontToView(rootView)
                applyFontToView(panel)
                applyFontToView(hintText)
            }
        }
    }

    /**
     * 在主线程执行 [applyFontToView]；若已在主线程则直接执行。
     */
    fun applyFontOnMainThread(view: View) {
        // Applies the font directly on the main thread, and from other threads posts the work to
        // the main looper.
        val mainLooper = Looper.getMainLooper()
        if (Looper.myLooper() == mainLooper) applyFontToView(view)
        else Handler(mainLooper).post { applyFontToView(view) }
    }

    /**
     * A null view is ignored; a null typeface means no custom font, so tagged views are put back
     * to the system font.
     */
    private fun applyFontToView(view: View?) {
        if (view == null) return
        val appCtx = view.context.applicationContext
        val typeface = loadCustomTypeface(appCtx)
        applyTypefaceRecursive(view, typeface, restoreSystemFont = typeface == null)
    }

    private fun applyTypefaceRecursive(v: View, typeface: Typeface?, restoreSystemFont: Boolean) {
        // Monospace TextViews are skipped, and the current bold or italic style is kept when the
        // new typeface is created.
        if (v is TextView) {
            val tf = v.typeface
            if (tf != Typeface.MONOSPACE) {
                val style = when {
                    tf?.isBold == true && tf.isItalic -> Typeface.BOLD_ITALIC
                    tf?.isBold == true -> Typeface.BOLD
                    tf?.isItalic == true -> Typeface.ITALIC
                    else -> Typeface.NORMAL
                }
                when {
                    typeface != null -> {
                        // The tag marks views this code changed, so a later restore touches only
                        // those views.
                        v.setTag(R.id.tag_custom_font_enabled, true)
                        v.typeface = Typeface.create(typeface, style)
                    }
                    // Only views tagged earlier get "sans-serif" back, and their tag is then
                    // cleared.
                    restoreSystemFont && v.getTag(R.id.tag_custom_font_enabled) == true -> {
                        v.typeface = Typeface.create("sans-serif", style)
                        v.setTag(R.id.tag_custom_font_enabled, null)
                    }
                }
            }
        }

        // Recurses into each child, so a whole view tree is covered depth first.
        if (v is ViewGroup) {
            repeat(v.childCount) { i -> applyTypefaceRecursive(v.getChildAt(i), typeface, restoreSystemFont) }
        }
    }

}
