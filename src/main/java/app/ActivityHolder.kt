package app

import android.content.res.ColorStateList
import android.graphics.Color
import android.widget.SeekBar
import com.fenvevia.qiangu.launcher.MainActivity
import java.lang.ref.WeakReference

/** The live desktop activity (the host of the desktop lyric slot and of app launches). */
object ActivityHolder {
    val activityRef: WeakReference<MainActivity>? get() = app.boot.mainActivityRef

    /** The overlay seek bar: white thumb and progress on a faint track. */
    fun styleSeekBar(seekBar: SeekBar) {
        seekBar.thumbTintList = ColorStateList.valueOf(Color.WHITE)
        seekBar.progressTintList = ColorStateList.valueOf(Color.WHITE)
        seekBar.progressBackgroundTintList = ColorStateList.valueOf(0x4DFFFFFF)
        seekBar.max = 1000
    }
}
