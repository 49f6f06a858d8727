package app.boot

import app.settings.PermissionUtils
import java.util.Collections

/** The desktop's phone-state permission prompt, asked at most once per process. */
object PermissionPrompt {
    /** Keys of the prompts already shown. */
    @JvmField val state: MutableSet<String> = Collections.synchronizedSet(HashSet())

    /**
     * Records the prompt and asks for the permission on the live desktop when [missing]; [force]
     * asks again even when the prompt was recorded before.
     */
    fun show(force: Boolean, missing: Boolean) {
        if (!missing) return
        if (!state.add(PermissionUtils.promptKey) && !force) return
        val activity = ActivityTracker.activityRef?.get() ?: return
        if (activity.isFinishing || activity.isDestroyed) return
        activity.deskPanelController().requestPhoneStatePermission()
    }
}
