package app.pip

/** How the PiP dock is shown: off, one window, or two side by side (stored as "off"/"single"/"dual"). */
enum class DockVisibility {
    OFF,
    SINGLE,
    DUAL,
}
