package app.settings

/** The permissions the settings hub lists, each with its own grant path. */
enum class PermissionType {
    OVERLAY,
    WRITE_SECURE_SETTINGS,
    LOCATION,
    NOTIFICATIONS,
    ALL_FILES,
    MICROPHONE,
    PHONE,
    BLUETOOTH
}

/** Whether a listed permission is granted. */
enum class PermissionStatus {
    ON,
    OFF
}
