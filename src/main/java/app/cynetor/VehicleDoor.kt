package app.cynetor

/** Physical doors as the body (RentaDex) core reports them. */
enum class VehicleDoor {
    LEFT_FRONT,
    RIGHT_FRONT,
    LEFT_REAR,
    RIGHT_REAR,
    TRUNK,
}
