package app.launcher.ui

import android.content.Intent
import android.os.SystemClock
import android.provider.Settings
import android.util.Log
import app.boot.AdbStateNotifier
import app.boot.LauncherHelper
import com.fenvevia.qiangu.launcher.MainActivity

class LocalAdbAuthorizer(
    val host: MainActivity,
    val callback: () -> Any?
) {

    var prompted = false

    var pending = false

    var quiet = false

    var onDone: (() -> Unit)? = null

    /** The first-launch ADB dialog is up or its request is running. */
    var authorizing = false

    /** Runs after a granted authorisation has been handled (see AdbToggleAction). */
    var onResult: (() -> Unit)? = null

    /** Records that local ADB is authorised. */
    fun setAuthorized() {
        AdbStateNotifier.authorized.set(true)
    }

    private fun attemptAuthorization(forceFresh: Boolean, callback: () -> Unit, showBanner: Boolean) {
        // While a request is pending, a repeat call runs the callback at once without a second
        // request.
        if (isAuthorized()) {
            host.runOnUi(Runnable { callback() })
            return
        }
        pending = true
        quiet = !showBanner
        if (showBanner) {
            val banner = host.adbBanner()
            // The banner is only reset and ticking while its activity's UI is active.
            if (banner.activity.isUiActive()) {
                banner.lastTime = SystemClock.elapsedRealtime()
                banner.polling = false
                banner.promptShown = false
                banner.cancelPending()
                banner.showConnecting()
                banner.scheduleTimeout()
            }
        }
        Log.i("LocalAdb", "attemptLocalAdbAuthorization start quietBanner=$quiet")
        try {
            AdbStateNotifier.requestAuthorization(0, AdbAuthorizationCallback(this, callback, false, forceFresh))
        } catch (t: Throwable) {
            // A failed request clears the pending state, so a later call tries again; the callback
            // still runs.
            pending = false
            quiet = false
            if (showBanner) {
                host.adbBanner().startPolling()
            } else {
                host.adbBanner().reset()
            }
            ToastHelper.showResource(host, true, 2131820574)
            callback()
        }
    }

    /** Reads the persisted authorization again and waits for the local ADB channel. */
    fun initEngine() {
        AdbStateNotifier.ensureConnected(host)
    }

    /**
     * Asks for authorization with the connecting banner shown; [onSuccess] runs once it is
     * granted, [onFailure] otherwise.
     */
    fun startLocalAdbLongTask(forceFresh: Boolean, onSuccess: () -> Unit, onFailure: () -> Unit) {
        attemptAuthorization(forceFresh, {
            if (AdbStateNotifier.authorized.get()) onSuccess() else onFailure()
        }, true)
    }

    /**
     * Wireless debugging is switched on by the user in the developer settings, which this opens;
     * [onSuccess] then checks the authorization, [onFailure] runs when the screen cannot open.
     */
    fun showAdbPasswordInput(onSuccess: () -> Unit, onFailure: () -> Unit) {
        val opened = runCatching {
            host.startActivity(
                Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        }.isSuccess
        authorizing = false
        if (opened) onSuccess() else onFailure()
    }

    /**
     * A live authorisation request of this authoriser is under way; the guide waits for its answer
     * (an authorised channel itself holds no step back: the guide's later steps need it).
     */
    fun isAuthorized(): Boolean {
        return pending
    }

    fun dialogWidth(): Int {
        val host = host
        val shortSide = DialogHelper.baseDialogWidth(host)
        val margin = LauncherHelper.dp(host, 24f).toInt() * 2
        val screenWidth = host.getResources().displayMetrics.widthPixels - margin
        // Example: base 600, margins 96, screen 1080 gives min(732, 984) = 732. A 640 px screen
        // gives 544, which is raised to 600.
        return (shortSide * 1.22f).toInt().coerceAtMost(screenWidth).coerceAtLeast(shortSide)
    }

    companion object {
        // Bit 2 of flags shows the banner; bit 4 resets forceFresh to false.
        @JvmStatic
        fun attemptAuthorization(authorizer: LocalAdbAuthorizer, forceFresh: Boolean, callback: () -> Unit, flags: Int) {
            val showBanner = (flags and 2) != 0
            // Example: flags 6 shows the banner and passes forceFresh as false.
            val fresh = if ((flags and 4) != 0) false else forceFresh
            authorizer.attemptAuthorization(fresh, callback, showBanner)
        }
    }
}

typealias AdbClient = LocalAdbAuthorizer
