package app.launcher

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.util.Log
import app.boot.mainActivityRef
import app.launcher.ui.AppListHelper
import app.launcher.ui.AppListSnapshot
import app.launcher.ui.ShortcutBarController
import com.fenvevia.qiangu.launcher.MainActivity
import com.fenvevia.qiangu.launcher.ShortcutPickerActivity
import overlay.OverlayShell
import java.lang.ref.WeakReference
import java.util.concurrent.Future
import java.util.concurrent.atomic.AtomicReference

/**
 * Small launcher-side jobs kept under one name, picked by [kind]: 0 the list overlay shown over
 * the desktop (its [OverlayShell], app reload, font and layout refresh), 1 the voice-assistant
 * trigger. [start] runs an instance's job; the shortcut picker's launch bookkeeping sits beside
 * them.
 */
class ServiceController(@JvmField val kind: Int) {

    /** Re-applies the custom font to what this job shows. */
    fun refreshFont() {
        when (kind) {
            0 -> state.refreshFont()
        }
    }

    companion object {
        private const val TAG = "ServiceController"

        /** The list overlay's job; callers name it [instance] or [current]. */
        @JvmField val instance = ServiceController(0)
        val current: ServiceController get() = instance

        /** The list overlay's window state; the shortcut bar names it [pipState]. */
        @JvmField val state = OverlayShell(true, 2)
        val pipState: OverlayShell get() = state

        /** The app load in flight, or null. */
        @JvmField val pending = AtomicReference<Future<*>?>(null)
        /** Bumped on every load; a load whose number is no longer current is dropped. */
        @JvmField var loadAppsGen = 0
        /** The last app list loaded for the overlay. */
        @Volatile @JvmField var lastApps: AppListSnapshot? = null

        /** The controller that opened the shortcut picker last. */
        @JvmField var shortcutPickerRef: WeakReference<ShortcutBarController>? = null
        @JvmField val shortcutPickerTarget: Class<out Activity> = ShortcutPickerActivity::class.java

        @JvmField val mainHandler = Handler(Looper.getMainLooper())

        /** Runs [controller]'s job with [context]. */
        @JvmStatic
        fun start(controller: ServiceController, context: Context) {
            when (controller.kind) {
                0 -> {
                    if (state.appContext == null) state.appContext = context.applicationContext
                    reloadApps(true)
                }
                else -> trigger(true)
            }
        }

        /** Hides the overlay, faded when [animated]. */
        @JvmStatic
        fun dismiss(animated: Boolean) {
            state.hide(animated) { Unit }
        }

        /** After a configuration or desktop change: lays the shown overlay out again. */
        @JvmStatic
        fun refresh(activity: MainActivity) {
            if (!state.attached || !state.isVisible()) return
            state.updateLayoutParams(activity)
            state.refreshFont()
        }

        /**
         * Loads the launchable apps off the main thread for the shown overlay. Without [force] a
         * load already in flight is kept.
         */
        @JvmStatic
        fun reloadApps(force: Boolean) {
            val context = state.appContext ?: return
            if (!force && pending.get() != null) return
            val gen = ++loadAppsGen
            val future = LauncherCache.loadExecutor.submit {
                val apps = runCatching { AppListHelper.reloadEntries(context) }
                    .onFailure { Log.w(TAG, "reloadApps failed", it) }
                    .getOrNull()
                mainHandler.post {
                    if (gen != loadAppsGen) return@post
                    pending.set(null)
                    if (apps != null) lastApps = apps
                }
            }
            pending.set(future)
        }

        /** Opens the system voice assistant; [newTask] starts it in its own task. */
        @JvmStatic
        fun trigger(newTask: Boolean) {
            val context: Context = mainActivityRef?.get() ?: state.appContext ?: return
            val intent = Intent(Intent.ACTION_VOICE_COMMAND)
            if (newTask) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            runCatching { context.startActivity(intent) }
                .onFailure { Log.w(TAG, "voice assistant unavailable", it) }
        }

        /** Used when the picker cannot start in a new task: the live desktop starts it instead. */
        @JvmStatic
        fun openActivityFallback(context: Context, target: Class<out Activity>) {
            val host = mainActivityRef?.get()?.takeIf { !it.isFinishing && !it.isDestroyed }
            if (host == null) {
                Log.w(TAG, "no desktop to open ${target.simpleName} from")
                return
            }
            runCatching { host.startActivity(Intent(host, target)) }
                .onFailure { Log.w(TAG, "open ${target.simpleName} failed", it) }
        }

        /** The picker is up: the overlay must not cover it. */
        @JvmStatic
        fun onShortcutPickerLaunched(context: Context, controller: ShortcutBarController) {
            shortcutPickerRef = WeakReference(controller)
            if (state.isVisible()) dismiss(false)
        }
    }
}
