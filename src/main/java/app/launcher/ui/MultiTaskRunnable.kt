/*
 * Packs three unrelated tasks into one Runnable, chosen by constructor: refitting an open dialog's
 * content size, decoding a scaled-down bitmap for an image view, and finishing a
 * picture-in-picture launch request on a PipSurfaceController. Each constructor fixes mode and
 * stores its arguments in the shared Any? and Int fields, which run casts back to the types of
 * that mode. The decode mode hands its result back through host.postTask rather than setting the
 * view itself.
 */
package app.launcher.ui

import android.content.Context
import android.graphics.BitmapFactory
import android.view.View
import android.widget.ImageView
import android.widget.ScrollView
import app.pip.Launched
import app.pip.LaunchResult
import app.pip.PipSurfaceController
import app.savedstate.HostActivity
import com.fenvevia.qiangu.launcher.MainActivity
import kotlin.jvm.internal.Ref

class MultiTaskRunnable : Runnable {

    // 0: fit dialog content, 1: decode image, 2: finish a launch request
    val mode: Int
    /**
     * Holds the dialog handle, image path or controller; owner, extra and target are reused the
     * same way, so their meaning depends on mode.
     */
    val subject: Any?
    val primaryInt: Int
    val owner: Any?
    val extra: Any?
    val secondaryInt: Int
    val target: Any?

    constructor(
        controller: PipSurfaceController,
        requestId: Int,
        packageName: String,
        context: Context?,
        displayId: Int,
        outcome: LaunchResult
    ) {
        this.mode = 2
        this.subject = controller
        this.primaryInt = requestId
        this.owner = packageName
        this.extra = context
        this.secondaryInt = displayId
        this.target = outcome
    }

    constructor(path: String?, width: Int, height: Int, host: MainActivity, closed: Ref.BooleanRef, image: ImageView) {
        this.mode = 1
        this.subject = path
        this.primaryInt = width
        this.secondaryInt = height
        this.owner = host
        this.extra = closed
        this.target = image
    }

    constructor(
        handle: Ref.ObjectRef<AppDialog?>,
        activity: HostActivity,
        content: View?,
        scrollView: ScrollView?,
        width: Int,
        height: Int
    ) {
        this.mode = 0
        this.subject = handle
        this.owner = activity
        this.extra = content
        this.target = scrollView
        this.primaryInt = width
        this.secondaryInt = height
    }

    override fun run() {
        when (mode) {
            0 -> {
                val content = extra as View?
                val scrollView = target as ScrollView?
                val width = primaryInt
                val height = secondaryInt
                @Suppress("UNCHECKED_CAST")
                val handle = subject as Ref.ObjectRef<AppDialog>
                val activity = owner as HostActivity
                // An unset handle throws here, before the open check and outside the try.
                val dialog = handle.element
                    ?: throw UninitializedPropertyAccessException("lateinit property handle has not been initialized")

                if (dialog.isOpen()) {
                    // Failures inside the fit, including a null content or scroll view, are
                    // swallowed.
                    try {
                        PromptDialogUtil.fitContentHeight(activity, content!!, scrollView!!, width, height)
                    } catch (e: Throwable) {
                    }
                }
            }

            1 -> {
                val width = primaryInt
                val height = secondaryInt
                val host = owner as MainActivity
                val closed = extra as Ref.BooleanRef
                val image = target as ImageView
                val path = (subject as String?)!!

                val bitmap = runCatching {
                    val opt = BitmapFactory.Options()
                    // The first pass reads only the image size; an unreadable file leaves
                    // non-positive sizes and the result is null.
                    opt.inJustDecodeBounds = true
                    BitmapFactory.decodeFile(path, opt)
                    if (opt.outWidth > 0 && opt.outHeight > 0) {
                        val max = Math.max(width, height)
                        var sample = 1
                        // The sample doubles until both sides fit within twice the larger
                        // requested side; a 4000x3000 file for 800x600 gives a limit of 1600, so
                        // sample goes 1, 2, then 4 (1000x750).
                        while (opt.outWidth / sample > max * 2 || opt.outHeight / sample > max * 2) {
                            sample *= 2
                        }
                        val decodeOptions = BitmapFactory.Options()
                        decodeOptions.inSampleSize = sample
                        BitmapFactory.decodeFile(path, decodeOptions)
                    } else {
                        null
                    }
                }.getOrNull()

                // A null bitmap from a failed decode is still posted, along with the closed flag.
                host.postTask(PageViewSetup(closed, bitmap, image, host, 3))
            }

            else -> {
                val controller = subject as PipSurfaceController
                val requestId = primaryInt
                val packageName = owner as String
                val context = extra as Context?
                val displayId = secondaryInt
                val outcome = target as LaunchResult

                // launching is cleared on every path that runs. After destroy, nothing else
                // happens.
                if (controller.destroyed.get()) {
                    controller.launching.set(false)
                } else if (controller.isStale(requestId, packageName)) {
                    controller.launching.set(false)
                    controller.resumePending(context!!, null)
                } else {
                    // The controller's current display must still match the one the request was
                    // made for; otherwise the package is handed back to resumePending.
                    var selected = controller.displayId
                    if (selected != displayId) {
                        controller.launching.set(false)
                        controller.resumePending(context!!, packageName)
                    } else {
                        // pendingPackage is read before it is cleared, so a package queued while
                        // this launch ran is launched next, on the current display or, when that
                        // is negative, on savedDisplayId.
                        val pending = controller.pendingPackage
                        if (selected < 0) {
                            selected = controller.savedDisplayId
                        }
                        controller.pendingPackage = null
                        controller.launching.set(false)
                        if (!pending.isNullOrBlank() && selected >= 0) {
                            controller.launchApp(selected, context!!, pending)
                        } else if (!controller.destroyed.get()) {
                            // Only a Launched outcome for the current package marks the controller
                            // launched and ready and hides the hint; any other outcome shows it.
                            if (outcome is Launched && controller.isCurrentPackage(packageName)) {
                                controller.launched = true
                                controller.ready = true
                                controller.setHintShown(false)
                            } else {
                                controller.setHintShown(true)
                            }
                            // onOutcome is invoked only for the current package, whatever the
                            // outcome.
                            if (controller.isCurrentPackage(packageName)) {
                                controller.onOutcome.invoke(outcome)
                            }
                        }
                    }
                }
            }
        }
    }
}
