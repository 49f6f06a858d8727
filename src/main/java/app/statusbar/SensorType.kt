package app.statusbar

/**
 * The items the status-bar cover can show. [key] names the item in the stored cover order and
 * in its visibility preference; [isDefaultVisible] is what the cover shows while the user has
 * not chosen. The order is the editor's order, and callers branch on the ordinal (9 = CELLULAR).
 */
enum class SensorType(val key: String, val isDefaultVisible: Boolean) {
    CLOCK("clock", true),
    PM25("pm25", false),
    GPS("gps", true),
    ADB_STATUS("adb_status", false),
    A11Y_STATUS("a11y_status", false),
    BLUETOOTH("bluetooth", true),
    DVR("dvr", false),
    SD_CARD("sd_card", false),
    WIFI("wifi", true),
    CELLULAR("cellular", false),
    ALTITUDE("altitude", false),
    SLOPE("slope", false),
    ENGINE_RPM("engine_rpm", false),
    CPU("cpu", false),
    MEMORY("mem", false),
    WEEK("week", false),
    SOLAR_DATE("solar_date", false),
    LUNAR_DATE("lunar_date", false),
    OUTDOOR_TEMP("outdoor_temp", false),
    VOLTAGE_12V("voltage_12v", false),
    GEAR("gear", false),
    ELEC_PERCENT("elec_percent", false),
    FUEL_PERCENT("fuel_percent", false),
    DIRECTION("direction", false),
    JOURNEY_MILEAGE("journey_mileage", false),
    JOURNEY_TIME("journey_time", false),
    FUEL_PHM("fuel_phm", false),
    MUSIC("music", false),
    TRAFFIC_LIGHT("traffic_light", false);

    /** The suffix of the item's visibility preference `status_bar_cover_item_visible_<key>`. */
    val prefKey: String get() = key
}
