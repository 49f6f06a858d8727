package app.launcher.task

import com.fenvevia.qiangu.launcher.R

/**
 * Custom-sound slot: the key click, the gear/park/AVH voice prompts and the door warnings.
 * [fileName] names the imported file in filesDir/custom_sounds, [prefKey] suffixes its prefs,
 * [rawSoundId] is the bundled sound (0 when the built-in one is a generated tone).
 */
enum class GearState(val fileName: String, val prefKey: String, val rawSoundId: Int) {
    CLICK("click", "click", R.raw.click),
    GEAR_P("gear_p", "gear_p", R.raw.gear_p),
    GEAR_R("gear_r", "gear_r", R.raw.gear_r),
    GEAR_N("gear_n", "gear_n", R.raw.gear_n),
    GEAR_D("gear_d", "gear_d", R.raw.gear_d),
    PARK_ON("park_on", "park_on", R.raw.park_on),
    PARK_OFF("park_off", "park_off", R.raw.park_off),
    AVH("avh_enabled", "avh", R.raw.avh_enabled),
    DOOR_WARN("door_warn", "door_warn", 0),
    DOOR_DRIVER_OPEN("door_driver_open", "door_driver_open", 0),
    DOOR_DRIVER_CLOSE("door_driver_close", "door_driver_close", 0),
    DOOR_PASSENGER_OPEN("door_passenger_open", "door_passenger_open", 0),
    DOOR_PASSENGER_CLOSE("door_passenger_close", "door_passenger_close", 0),
    DOOR_LEFT_REAR_OPEN("door_left_rear_open", "door_left_rear_open", 0),
    DOOR_LEFT_REAR_CLOSE("door_left_rear_close", "door_left_rear_close", 0),
    DOOR_RIGHT_REAR_OPEN("door_right_rear_open", "door_right_rear_open", 0),
    DOOR_RIGHT_REAR_CLOSE("door_right_rear_close", "door_right_rear_close", 0),
    DOOR_TRUNK_OPEN("door_trunk_open", "door_trunk_open", 0),
    DOOR_TRUNK_CLOSE("door_trunk_close", "door_trunk_close", 0);

    companion object {
        /** Gear-voice slots whose file list the gear-voice settings reopen after an import. */
        @JvmField
        val resumableSlots: Set<GearState> = setOf(GEAR_P, GEAR_R, GEAR_N, GEAR_D, PARK_ON, PARK_OFF, AVH)
    }
}
