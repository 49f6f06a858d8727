package com.fenvevia.qiangu.launcher

import android.app.Application
import android.content.Intent
import android.content.IntentFilter
import android.os.Handler
import android.os.Looper
import androidx.core.content.ContextCompat
import app.boot.NavBarBootCoordinator
import app.localmusic.MultiActionReceiver
import app.music.PackageFilters

/**
 * The launcher's application. It owns the main-thread handler the boot code posts to and, while
 * the process lives, turns each SCREEN_ON broadcast into one run of [screenOnTask].
 */
class LauncherApp : Application() {
    /** Main-thread handler shared by the boot and nav-bar code. */
    val mainHandler: Handler = Handler(Looper.getMainLooper())

    /** Re-runs the screen-on recovery of the nav bar and boot launch. */
    val screenOnRunnable: Runnable = Runnable { NavBarBootCoordinator.onScreenOn(this) }

    val handler: Handler get() = mainHandler
    val screenOnTask: Runnable get() = screenOnRunnable

    private var screenOnReceiver: MultiActionReceiver? = null

    override fun onCreate() {
        super.onCreate()
        // The open-music job checks which apps are installed through this context.
        PackageFilters.appContext = this
        // SCREEN_ON is only delivered to receivers registered at runtime.
        val receiver = MultiActionReceiver(10, this)
        ContextCompat.registerReceiver(
            this, receiver, IntentFilter(Intent.ACTION_SCREEN_ON), ContextCompat.RECEIVER_NOT_EXPORTED
        )
        screenOnReceiver = receiver
    }
}
