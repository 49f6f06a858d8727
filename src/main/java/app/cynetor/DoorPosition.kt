package app.cynetor

import androidx.annotation.StringRes
import com.fenvevia.qiangu.launcher.R

/**
 * Door-warning positions (driver/passenger by role). DEFAULT stands for any door: its custom
 * sounds are the fallback of every position.
 */
enum class DoorPosition(@StringRes val labelRes: Int) {
    DEFAULT(R.string.door_warn_door_default),
    DRIVER(R.string.door_warn_door_driver),
    PASSENGER(R.string.door_warn_door_passenger),
    LEFT_REAR(R.string.door_warn_door_left_rear),
    RIGHT_REAR(R.string.door_warn_door_right_rear),
    TRUNK(R.string.door_warn_door_trunk),
}
