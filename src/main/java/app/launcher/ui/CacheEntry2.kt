package app.launcher.ui

import kotlin.jvm.internal.Ref

/**
 * The "skip the show animation" check handed to PopupController.startShowAnimation: true once the
 * panel's show has ended (kind 0, PanelShowAction) or its enter was cancelled (kind 1,
 * DispatchRunnable).
 */
class CacheEntry2(val flag: Ref.BooleanRef, val kind: Int) : () -> Any? {
    override fun invoke(): Any? = flag.element
}
