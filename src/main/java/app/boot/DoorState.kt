package app.boot

/**
 * Work for the nav bar's music card once the playback hub has read the vehicle media state,
 * selected by [kind]:
 *   - 1: the card follows the music availability and shows the playing track. The vehicle's
 *     answer code does not change that (a failed read is -2147482648).
 */
class DoorState(val kind: Int, val target: Any) : (Int) -> Any? {
    override fun invoke(code: Int): Any? {
        val card = target as NavCardController
        // A card stopped meanwhile (unregisterReceiver) stays stopped.
        if (!card.marqueeRunning) return Unit
        MusicAvailability.register(card.listener)
        card.refreshPlayback()
        return Unit
    }
}
