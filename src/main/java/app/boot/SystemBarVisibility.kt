/*
 * Keeps the hidden bar types in an enum set guarded by this object's monitor. Setters change the
 * set under that lock and notify only after leaving it, and only when the set really changed, so
 * setting a bar to the state it already has posts nothing.
 */
package app.boot

import android.os.Handler
import android.os.Looper
import java.util.EnumSet
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Which system bars the user has put into hide mode from the settings. Listeners run on the main
 * thread after every change.
 */
object SystemBarVisibility {

    val STATUS_BAR = SystemBarType.STATUS_BAR
    val NAV_BAR = SystemBarType.NAV_BAR

    val listeners = CopyOnWriteArrayList<Runnable>()

    private val hidden: MutableSet<SystemBarType> = EnumSet.noneOf(SystemBarType::class.java)
    private val mainHandler = Handler(Looper.getMainLooper())

    fun addListener(listener: Runnable) {
        listeners.addIfAbsent(listener)
    }

    @Synchronized
    fun isHidden(type: SystemBarType): Boolean = type in hidden

    fun setHidden(type: SystemBarType, hide: Boolean) {
        // EnumSet add and remove return whether membership changed, and that result decides
        // whether listeners are told.
        val changed = synchronized(this) { if (hide) hidden.add(type) else hidden.remove(type) }
        if (changed) notifyListeners()
    }

    fun resetAll() {
        // Reports a change only if something was hidden before the clear.
        val changed = synchronized(this) { hidden.isNotEmpty().also { hidden.clear() } }
        if (changed) notifyListeners()
    }

    private fun notifyListeners() {
        // Each listener is posted rather than called, so it runs later and never inside the lock.
        for (listener in listeners) mainHandler.post(listener)
    }
}
