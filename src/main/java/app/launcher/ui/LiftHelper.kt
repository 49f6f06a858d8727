package app.launcher.ui

import app.callback.ValueProvider
import kotlin.jvm.internal.Ref

/** The end of a lift animation: [callback] runs once, whether the animation ended or was cancelled. */
object LiftHelper {
    @JvmStatic
    fun finish(flag: Ref.BooleanRef, callback: ValueProvider) {
        if (flag.element) return
        flag.element = true
        callback()
    }
}
