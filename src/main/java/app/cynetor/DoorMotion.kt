package app.cynetor

import androidx.annotation.StringRes
import com.fenvevia.qiangu.launcher.R

/** What a door warning sound is for: opening, closing, or the repeat while a door stays open. */
enum class DoorMotion(@StringRes val labelRes: Int) {
    OPEN(R.string.door_warn_state_open),
    CLOSE(R.string.door_warn_state_close),
    STILL(R.string.door_warn_state_still),
}
