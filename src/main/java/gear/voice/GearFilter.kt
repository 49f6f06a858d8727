package gear.voice

// Predicates used to drop pending cues from the playback queue.
class GearFilter private constructor(private val kind: Int) : (GearCue) -> Boolean {
    /**
     * Kinds 0 and 1 both match park-on and park-off cues; any other kind matches AVH cues.
     */
    override fun invoke(cue: GearCue): Boolean = when (kind) {
        0 -> GearVoiceAudio.isPark(cue)
        1 -> GearVoiceAudio.isPark(cue)
        else -> GearVoiceAudio.isAvh(cue)
    }
    companion object {
        val gearFilter = GearFilter(0)
        val parkFilter = GearFilter(1)
        val avhFilter = GearFilter(2)
    }
}
