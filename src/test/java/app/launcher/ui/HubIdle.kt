package app.launcher.ui

import android.os.Looper
import android.view.View
import app.boot.openSettingsPanel
import com.fenvevia.qiangu.launcher.MainActivity
import com.fenvevia.qiangu.launcher.SettingsPanelActivity
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/** Lets the hub's background loads and the main-thread steps they post run to the end. */
object HubIdle {
    fun drain(rounds: Int = 4) {
        repeat(rounds) {
            BackgroundExecutors.primaryExecutor.submit {}.get(10, TimeUnit.SECONDS)
            BackgroundExecutors.secondaryExecutor.submit {}.get(10, TimeUnit.SECONDS)
            AppListHelper.loadExecutor.submit {}.get(10, TimeUnit.SECONDS)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    /** The activity the hub runs in, as [open] started it. */
    lateinit var panel: ActivityController<SettingsPanelActivity>

    /** Starts the desktop and opens the hub from its settings entry; returns the desktop and the hub's root. */
    fun open(): Pair<MainActivity, View> {
        val main = DesktopIdle.start()
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        return main to visit(main)
    }

    /** Opens the hub from [main]'s settings entry; returns the hub's root. */
    fun visit(main: MainActivity): View {
        main.openSettingsPanel(null)
        panel = Robolectric.buildActivity(SettingsPanelActivity::class.java, shadowOf(main).nextStartedActivity).setup()
        drain()
        return main.deskPanel().rootView!!
    }

    /** Closes the hub and opens it again from [main]'s settings entry; returns the new hub root. */
    fun reopen(main: MainActivity): View {
        panel.pause().stop().destroy()
        drain()
        return visit(main)
    }
}
