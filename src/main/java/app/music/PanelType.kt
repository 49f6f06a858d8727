package app.music

import com.fenvevia.qiangu.launcher.R

/**
 * The vehicle media source entered at boot (prefs launcher_prefs "media_boot_source").
 * [sourceId] is the vehicle's media type that multimediaEnterSource takes: 8 is its music player
 * and 16 its Bluetooth music (the types the hub gives those sessions).
 */
enum class PanelType(val source_str: String, val sourceId: Int, val labelRes: Int, val label: String) {
    VehicleMusic("vehicle_music", 8, R.string.vehicle_multimedia_name, "vehicle music"),
    Bluetooth("bluetooth", 16, R.string.status_item_bluetooth, "bluetooth"),
}
