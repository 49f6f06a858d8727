package gear.voice

import androidx.annotation.RawRes
import app.launcher.task.GearState

/** One voice prompt: its sound slot (custom file lookup) and the built-in raw resource. */
data class GearCue(
    val state: GearState,
    @RawRes val resId: Int,
)
