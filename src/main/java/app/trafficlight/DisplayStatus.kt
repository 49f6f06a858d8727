package app.trafficlight

/**
 * What the countdown overlay shows instead of phases. NONE goes with a ready [DeviceInfo]; the
 * others are status lines (SDK path: WAITING_GPS, NO_DATA, NO_NETWORK, GPS_MATCH, SDK_ERROR;
 * overlay states: LOADING, BLE_OFF, NO_BIND, DATA_STALE, INVALID).
 */
enum class DisplayStatus {
    NONE,
    LOADING,
    WAITING_GPS,
    NO_DATA,
    NO_NETWORK,
    GPS_MATCH,
    SDK_ERROR,
    BLE_OFF,
    NO_BIND,
    DATA_STALE,
    INVALID,
}
