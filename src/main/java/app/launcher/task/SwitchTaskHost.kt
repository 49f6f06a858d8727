package app.launcher.task

import app.launcher.ui.JourneyStatsPanel
import app.launcher.ui.SocPanel
import app.launcher.ui.TrunkPanelController
import app.launcher.ui.ViewToggleController

/**
 * The page whose vehicle panels [SwitchTask] kind 12 refreshes together once [isReady]: the SOC
 * and journey panels, four toggle cards, the trunk panel and two panels read in the background.
 */
interface SwitchTaskHost {
    fun isReady(): Boolean
    val socPanel: SocPanel
    val journeyPanel: JourneyStatsPanel
    val primaryCard: ViewToggleController
    val secondaryCard: ViewToggleController
    val tertiaryCard: ViewToggleController
    val extraCard: ViewToggleController
    val loadPanel: TrunkPanelController
    val lyricsPanel: Panel
    val queuePanel: Panel

    /** A panel that is refreshed only while it is both enabled and attached. */
    interface Panel {
        val enabled: Boolean
        val attached: Boolean
    }
}
