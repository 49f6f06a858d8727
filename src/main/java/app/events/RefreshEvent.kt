package app.events

/** Why a desktop card is asked to refresh. */
enum class RefreshEvent {
    /** The desktop's appearance (theme, alpha, layout) changed. */
    APPEARANCE,
}
