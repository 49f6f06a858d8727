package app.statusbar

/** Bluetooth as the status-bar cover shows it: off, on without a device, or a device connected. */
enum class BluetoothState {
    OFF,
    ON,
    CONNECTED,
}
