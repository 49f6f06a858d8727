package app.solvivia

/** 排队规则在 P 挡补执行前的核对。 */
object DoorAlertSource {
    /** 只有仍是“仅停车执行”的规则才补执行；改为随时执行的规则的排队触发已过时。 */
    val queuedCheck: (VehicleRule) -> Boolean = { rule -> rule.parkOnly }
}
