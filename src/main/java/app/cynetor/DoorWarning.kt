package app.cynetor

import app.launcher.task.GearState

object DoorWarning {
    /**
     * Custom-sound slot of one door position and motion: the GearState named
     * DOOR_<POSITION>_<MOTION> (e.g. DOOR_DRIVER_OPEN), else the general DOOR_WARN slot.
     */
    @JvmStatic
    fun soundCode(position: DoorPosition, motion: DoorMotion): GearState {
        val name = "DOOR_${position.name}_${motion.name}"
        return GearState.entries.firstOrNull { it.name == name } ?: GearState.DOOR_WARN
    }
}
