/*
 * Runs one of three background jobs picked by a kind code, storing each job's inputs in shared
 * untyped slots that run() casts back. Kinds 0 and 2 scan cached files for supported audio, read
 * each file's duration and post a FileCardBinder to the UI thread. Kind 1 measures an alert dialog
 * and shrinks its text, spacing or paddings until it fits the screen height; otherwise it caps the
 * window height and lets the message scroll. Any other kind runs a quoted `pm uninstall` over ADB
 * and always posts the outcome to the main handler as a CommandRunnable.
 */
package app.launcher.task

import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import app.launcher.ui.AlertDialogController
import app.boot.AdbExecutor
import app.boot.LauncherHelper
import app.boot.LauncherSystemBars
import app.launcher.ui.CommandRunnable
import app.launcher.ui.DialogHelper
import app.launcher.ui.LauncherActions
import app.log.Logger
import app.cynetor.CyneTorPanel
import app.savedstate.AlertDialogHost
import app.savedstate.HostActivity
import com.fenvevia.qiangu.launcher.MainActivity
import java.io.File
import kotlin.jvm.internal.Ref

class BackgroundTask : Runnable {

    /**
     * Chooses the branch in run(): the first constructor fixes 1, the third fixes 3 (handled by
     * the else branch), and the second stores whatever the caller passes.
     */
    private val kind: Int
    /**
     * These slots have no fixed meaning; each constructor fills them differently, and a kind that
     * does not match the slot contents fails with ClassCastException when run() casts them.
     */
    private val owner: Any?
    private val target: Any?
    private val root: Any?
    private val view: Any?
    private val empty: Any?
    private val list: Any?
    private val width: Int

    /**
     * Dialog-fitting job: width is the exact pixel width the dialog content is measured at.
     */
    constructor(
        owner: AlertDialogController,
        target: AlertDialogHost,
        root: android.view.View,
        view: ScrollView,
        empty: TextView,
        list: android.view.View,
        width: Int
    ) {
        this.kind = 1
        this.owner = owner
        this.target = target
        this.root = root
        this.view = view
        this.empty = empty
        this.list = list
        this.width = width
    }

    /**
     * File-list job: run() treats owner as a DockCardController when kind is 0 and as a
     * CyneTorPanel when kind is 2.
     */
    constructor(
        owner: Any,
        width: Int,
        target: GearState,
        root: android.view.View,
        empty: TextView,
        list: android.view.View,
        view: LinearLayout,
        kind: Int
    ) {
        this.kind = kind
        this.owner = owner
        this.width = width
        this.target = target
        this.root = root
        this.empty = empty
        this.list = list
        this.view = view
    }

    constructor(
        adbFailedText: String,
        file: File?,
        port: Int,
        packageName: String,
        activity: HostActivity,
        successText: String,
        onFinished: (Boolean) -> Unit
    ) {
        // Uninstall job mapping: owner holds the failure text, target the ADB file, width the
        // port, root the package name, list the activity, empty the success text and view the
        // finish callback.
        this.kind = 3
        this.owner = adbFailedText
        this.target = file
        this.width = port
        this.root = packageName
        this.list = activity
        this.empty = successText
        this.view = onFinished
    }

    override fun run() {
        when (kind) {
            0 -> {
                val controller = owner as DockCardController
                // A listing failure becomes an empty list, so a binder is still posted;
                // readDurationMs below runs outside this guard.
                val files = runCatching {
                    LauncherHelper.listCacheFiles(controller.host).filter { CustomSounds.isSupportedAudio(it) }
                }.getOrDefault(emptyList())
                val entries = files.map { file ->
                    val duration = CustomSounds.readDurationMs(file)
                    file to duration
                }
                val baseGear = target as GearState
                val popupRoot = root as android.view.View
                val emptyView = empty as TextView
                val confirmView = list as android.view.View
                val listContainer = view as LinearLayout
                val dialogWidth = width
                // The trailing 0 here and 1 in the kind 2 branch is the only difference in what
                // the two file branches pass to the binder.
                controller.host.postToUi(
                    FileCardBinder(
                        dialogWidth,
                        controller,
                        baseGear,
                        popupRoot,
                        emptyView,
                        entries,
                        confirmView,
                        listContainer,
                        0
                    )
                )
            }
            1 -> {
                val controller = owner as AlertDialogController
                val dialog = target as AlertDialogHost
                // Drops the job if the controller has since switched to another dialog or this one
                // is no longer showing.
                if (controller.dialog !== dialog || !dialog.isShowing) return
                val root = root as android.view.View
                val scroll = view as ScrollView
                val messageView = empty as TextView
                val actions = list as android.view.View
                val activity = controller.host as MainActivity
                val metrics = activity.resources.displayMetrics
                val canvasSize = LauncherSystemBars.canvasSizeDp(activity)
                val minCanvasDp = minOf(canvasSize.first, canvasSize.second)
                // Smaller canvases keep more margin: with heightPixels 2000 and a 600 dp minimum
                // side, the cap is 0.86 × 2000 = 1720 px.
                val maxHeightRatio = if (minCanvasDp < 900) 0.86f else 0.90f
                // The cap never drops below 280 dp, even on very short screens.
                val maxDialogHeight = maxOf((metrics.heightPixels * maxHeightRatio).toInt(), DialogHelper.dpToPx(activity, 280))
                val widthSpec = android.view.View.MeasureSpec.makeMeasureSpec(width, android.view.View.MeasureSpec.EXACTLY)
                // Exact width and unspecified height make measure() report the content's full
                // natural height.
                val noConstraintHeightSpec = android.view.View.MeasureSpec.makeMeasureSpec(0, android.view.View.MeasureSpec.UNSPECIFIED)
                val scaledDensity = maxOf(LauncherHelper.spToPx(activity, 1f), 0.01f)
                // Divides by pixels per sp to turn the current size back into sp for
                // setTextSizeSp; the 0.01 floor keeps the division finite.
                val originalTextSize = messageView.textSize / scaledDensity
                var messageTextSizePx = originalTextSize
                val originalLineSpacingExtra = messageView.lineSpacingExtra
                val lineSpacingStep = LauncherHelper.dpToPx(activity, 1f)
                var lineSpacing = originalLineSpacingExtra
                var iteration = 0
                // Shrink the message text and its line spacing step by step until the dialog fits.
                while (true) {
                    root.measure(widthSpec, noConstraintHeightSpec)
                    // Stops when the content fits, the size reaches 12 sp, or after 28 shrink
                    // steps; the counter is compared before it is incremented.
                    if (root.measuredHeight <= maxDialogHeight || messageTextSizePx <= 12f || iteration++ >= 28) break
                    // Each step removes 0.5 sp, so an 18 sp message reaches the 12 sp floor after
                    // 12 steps.
                    messageTextSizePx -= 0.5f
                    LauncherHelper.setTextSizeSp(messageView, messageTextSizePx)
                    // Line spacing loses 1 dp per step and never goes below zero.
                    lineSpacing = maxOf(lineSpacing - lineSpacingStep, 0f)
                    messageView.setLineSpacing(lineSpacing, 1f)
                }
                // Still too tall: restore the text and tighten the paddings instead.
                root.measure(widthSpec, noConstraintHeightSpec)
                // When shrinking was not enough, the original text size and spacing come back and
                // the vertical padding is cut instead.
                if (root.measuredHeight > maxDialogHeight) {
                    LauncherHelper.setTextSizeSp(messageView, originalTextSize)
                    messageView.setLineSpacing(originalLineSpacingExtra, 1f)
                    // Keeps 70% of the top padding, at least 10 dp: at 3x density a 72 px padding
                    // becomes 50 px, above the 30 px floor.
                    val padding = (root.paddingTop * 0.70f).toInt().coerceAtLeast(DialogHelper.dpToPx(activity, 10))
                    root.setPadding(root.paddingLeft, padding, root.paddingRight, padding)
                    val spacer = (actions.layoutParams as? ViewGroup.MarginLayoutParams)
                    if (spacer != null) {
                        spacer.topMargin = DialogHelper.dpToPx(activity, 10)
                        actions.layoutParams = spacer
                    }
                }
                root.measure(widthSpec, noConstraintHeightSpec)
                val desiredHeight = root.measuredHeight
                // Without a window, none of the sizing below is applied.
                val window = dialog.window ?: return
                val layoutParams = window.attributes
                // Content that now fits keeps a wrap-content window, with no scrolling set up.
                if (desiredHeight <= maxDialogHeight) {
                    layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
                    window.attributes = layoutParams
                    return
                }
                // Otherwise the window and content are pinned to the cap, and the scroll view
                // absorbs the overflow.
                layoutParams.height = maxDialogHeight
                window.attributes = layoutParams
                val contentParams = root.layoutParams as? ViewGroup.MarginLayoutParams
                    ?: ViewGroup.MarginLayoutParams(width, maxDialogHeight)
                contentParams.width = width
                contentParams.height = maxDialogHeight
                root.layoutParams = contentParams
                val scrollParams = scroll.layoutParams as LinearLayout.LayoutParams
                scrollParams.width = ViewGroup.LayoutParams.MATCH_PARENT
                // Zero height with weight 1 gives the scroll view exactly the space its
                // LinearLayout parent has left after the other children.
                scrollParams.height = 0
                scrollParams.weight = 1f
                scroll.layoutParams = scrollParams
                scroll.isVerticalScrollBarEnabled = true
                // Keeps the scrollbar visible so the user can see the message scrolls.
                scroll.isScrollbarFadingEnabled = false
                root.requestLayout()
            }
            2 -> {
                val controller = owner as CyneTorPanel
                val files = runCatching {
                    LauncherHelper.listCacheFiles(controller.host).filter { CustomSounds.isSupportedAudio(it) }
                }.getOrDefault(emptyList())
                val entries = files.map { file ->
                    val duration = CustomSounds.readDurationMs(file)
                    file to duration
                }
                val baseGear = target as GearState
                val popupRoot = root as android.view.View
                val emptyView = empty as TextView
                val confirmView = list as android.view.View
                val listContainer = view as LinearLayout
                controller.host.postToUi(
                    FileCardBinder(
                        width,
                        controller,
                        baseGear,
                        popupRoot,
                        emptyView,
                        entries,
                        confirmView,
                        listContainer,
                        1
                    )
                )
            }
            else -> {
                val file = target as File?
                val adbFailedText = owner as String
                val packageName = root as String
                val activity = list as HostActivity
                val successText = empty as String
                @Suppress("UNCHECKED_CAST")
                val onFinished = view as (Boolean) -> Unit
                val success = Ref.BooleanRef()
                val message = Ref.ObjectRef<String?>()
                message.element = adbFailedText
                try {
                    val adbFile = file!!
                    // Single-quotes the package for the shell and rewrites each inner quote as
                    // '\'', so a'b becomes 'a'\''b'.
                    val quotedPackage = "'" + packageName.replace("'", "'\\''", false) + "'"
                    val shellResult = AdbExecutor.runShell(
                        adbFile,
                        width,
                        listOf("pm uninstall " + quotedPackage),
                        0L,
                        10000L
                    )
                    val output = shellResult.getOrNull()
                    // Counts as success only when the shell call returned output containing
                    // "success" in any case.
                    success.element = output?.contains("success", ignoreCase = true) == true
                    // On success the message is null; on a failed call it is the exception text;
                    // otherwise it is the trimmed output, and any missing or empty value falls
                    // back to the failure text.
                    message.element = if (success.element) {
                        null
                    } else if (shellResult.isFailure) {
                        shellResult.exceptionOrNull()?.message ?: adbFailedText
                    } else {
                        output?.trim().orEmpty().ifEmpty { adbFailedText }
                    }
                } catch (error: Throwable) {
                    Logger.d("\u5378\u8f7d\u5f02\u5e38 pkg=" + packageName)
                    success.element = false
                    message.element = (error.message ?: adbFailedText).ifBlank { adbFailedText }
                }
                // The result is posted to the main thread in every outcome, sharing the Ref
                // holders with CommandRunnable.
                LauncherActions.mainHandler.post(
                    CommandRunnable(
                        activity,
                        success,
                        successText,
                        message,
                        onFinished,
                        0
                    )
                )
            }
        }
    }
}
