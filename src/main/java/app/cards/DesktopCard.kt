package app.cards

/** One desktop card as the settings list shows it: its row, title and summary. */
class DesktopCard(val type: DesktopCardType, val rowId: Int, val titleRes: Int, val summaryRes: Int)
