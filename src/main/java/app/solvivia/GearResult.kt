package app.solvivia

/** Gear check before an automation action: run it, wait and retry (gear unknown), or drop it (gear changed). */
enum class GearResult {
    OK,
    RETRY,
    ABORT,
}
