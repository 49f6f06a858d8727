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

    /** The slot's name as shown in the sound settings. */
    val labelRes: Int
        get() = when (this) {
            CLICK -> R.string.sound_slot_click
            GEAR_P -> R.string.sound_slot_gear_p
            GEAR_R -> R.string.sound_slot_gear_r
            GEAR_N -> R.string.sound_slot_gear_n
            GEAR_D -> R.string.sound_slot_gear_d
            PARK_ON -> R.string.sound_slot_park_on
            PARK_OFF -> R.string.sound_slot_park_off
            AVH -> R.string.sound_slot_avh
            DOOR_WARN -> R.string.sound_slot_door_warn
            DOOR_DRIVER_OPEN -> R.string.sound_slot_door_driver_open
            DOOR_DRIVER_CLOSE -> R.string.sound_slot_door_driver_close
            DOOR_PASSENGER_OPEN -> R.string.sound_slot_door_passenger_open
            DOOR_PASSENGER_CLOSE -> R.string.sound_slot_door_passenger_close
            DOOR_LEFT_REAR_OPEN -> R.string.sound_slot_door_left_rear_open
            DOOR_LEFT_REAR_CLOSE -> R.string.sound_slot_door_left_rear_close
            DOOR_RIGHT_REAR_OPEN -> R.string.sound_slot_door_right_rear_open
            DOOR_RIGHT_REAR_CLOSE -> R.string.sound_slot_door_right_rear_close
            DOOR_TRUNK_OPEN -> R.string.sound_slot_door_trunk_open
            DOOR_TRUNK_CLOSE -> R.string.sound_slot_door_trunk_close
        }

    companion object {
        /** Gear-voice slots whose file list the gear-voice settings reopen after an import. */
        @JvmField
        val resumableSlots: Set<GearState> = setOf(GEAR_P, GEAR_R, GEAR_N, GEAR_D, PARK_ON, PARK_OFF, AVH)
    }
}
