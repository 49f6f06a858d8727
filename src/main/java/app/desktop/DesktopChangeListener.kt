package app.desktop

import android.os.Handler
import android.os.Looper
import android.view.View
import androidx.core.view.OnApplyWindowInsetsListener
import androidx.core.view.WindowInsetsCompat
import app.launcher.ui.DesktopAppearanceController
import app.launcher.ui.MusicCoverController
import app.music.MusicListener
import app.music.MusicPlaybackSnapshot
import app.velnovik.NavBarSpectrumController

/**
 * Desktop listeners that follow a change, selected by [kind]:
 *   - 4: the music card takes the playing source and track of a new playback snapshot, and shows
 *     its title line and cover.
 *   - 5: new window insets on the desktop root: the bottom dock margin and layout follow them.
 *   - 7: the nav-bar spectrum hears the new playback snapshot.
 */
class DesktopChangeListener(val kind: Int, val owner: Any) : MusicListener, OnApplyWindowInsetsListener {

    override fun onSnapshot(snapshot: MusicPlaybackSnapshot) {
        when (kind) {
            4 -> {
                val controller = owner as MusicCoverController
                mainHandler.post {
                    controller.applyCurrentTrack()
                    controller.setTitle(snapshot.navBarTitleLine)
                    controller.showCover(snapshot.cover)
                    controller.setSpinning(snapshot.playing)
                }
            }
            else -> (owner as NavBarSpectrumController).onSnapshot(snapshot)
        }
    }

    override fun onApplyWindowInsets(v: View, insets: WindowInsetsCompat): WindowInsetsCompat {
        val controller = owner as DesktopAppearanceController
        // The margin is computed again from the new insets before the desktop is laid out.
        v.post {
            if (!controller.activity.isAlive()) return@post
            controller.bottomDockMarginTarget = Int.MIN_VALUE
            controller.updateBottomDockMargin()
            controller.layoutDesktop()
        }
        return insets
    }

    private companion object {
        val mainHandler = Handler(Looper.getMainLooper())
    }
}
