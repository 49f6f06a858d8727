package app.drag

/** Where a top-hub tile sits: a full-width bar row, the secondary row, or the grid. */
enum class HubPlacement {
    BAR,
    SECONDARY_ROW,
    GRID,
}
