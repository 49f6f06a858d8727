package app.solvivia

/** The rule as the park catch-up, confirm and dispatch callbacks name it: the one [VehicleRule]. */
typealias DoorLiveState = VehicleRule
