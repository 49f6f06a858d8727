package app.boot

/** Where the desktop music card takes its track from: a third-party player or the vehicle media. */
enum class MusicSource {
    VehicleMedia,
    ThirdParty,
}
