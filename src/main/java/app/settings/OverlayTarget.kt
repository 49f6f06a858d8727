package app.settings

import com.fenvevia.qiangu.launcher.R

/** A section the settings hub loads into its page frame, with the layout it inflates. */
enum class OverlayTarget(val layoutRes: Int) {
    SOUND_BROADCAST(R.layout.hub_section_sound_broadcast),
    CLICK_SOUND(R.layout.hub_section_click_sound),
    DOOR_WARN(R.layout.hub_section_door_warn),
    EXTRAS_BATT(R.layout.hub_section_extras_batt),
    EXTRAS_EQ(R.layout.hub_section_extras_eq),
    EXTRAS_LYRIC(R.layout.hub_section_extras_lyric),
    FILE_RECEIVE(R.layout.hub_section_file_receive),
}
