/*
 * Routes a numbered vehicle action through one two-argument callable whose actionId picks the
 * branch. Ids 0 to 6, 9 and 10 do the same three steps: they cast the arguments to Context and
 * ThemeCallback, store the application context on NavBarAcBridge and call startEngine. They then
 * post a runnable to NavBarAcBridge.mainHandler. Ids 7 and 8 hand the same arguments to
 * setCompressor instead. Any other id falls through to the Number casts at the end. The companion
 * exposes one shared instance per id, 0 through 11.
 */
package app.solvivia

import android.content.Context
import app.boot.NavBarAcBridge
import app.boot.ThemeActionRunnable
import app.boot.ThemeCallback
import app.boot.ThemeModeRunnable
import kotlin.jvm.internal.Lambda
import app.pip.LauncherTask

/**
 * actionId is fixed at construction and compared on every call. Arity only goes to the Lambda
 * base, and every companion instance passes 2.
 */
class ActionHandler(
    arity: Int,
    private val actionId: Int
) : Lambda<Unit>(arity), Function2<Any?, Any?, Unit> {
    /**
     * Branches are checked in ascending id order and each one returns, so at most one action runs
     * per call. For ids 0 to 10, a wrong argument type throws ClassCastException before anything
     * is stored or posted.
     */
    override fun invoke(p1: Any?, p2: Any?) {
        // Ids 0 and 1 differ only in the first ThemeModeRunnable argument (1 versus 0) and the
        // label. Both pass 2 as the second argument, where ids 9 and 10 pass 1.
        if (actionId == 0) {
            val context = p1 as Context
            val callback = p2 as ThemeCallback
            NavBarAcBridge.appContext = context.applicationContext
            NavBarAcBridge.startEngine(context)
            NavBarAcBridge.mainHandler.post(ThemeModeRunnable(1, 2, context, "rearDefrostOn", callback))
            return
        }
        if (actionId == 1) {
            val context = p1 as Context
            val callback = p2 as ThemeCallback
            NavBarAcBridge.appContext = context.applicationContext
            NavBarAcBridge.startEngine(context)
            NavBarAcBridge.mainHandler.post(ThemeModeRunnable(0, 2, context, "rearDefrostOff", callback))
            return
        }
        if (actionId == 2) {
            val context = p1 as Context
            val callback = p2 as ThemeCallback
            NavBarAcBridge.appContext = context.applicationContext
            NavBarAcBridge.startEngine(context)
            // Ids 2 and 3 post the same LauncherTask type and differ in label, text and the final
            // flag, which is false here and true for id 3.
            NavBarAcBridge.mainHandler.post(LauncherTask("turnOff", "\u5173", callback, context, false))
            return
        }
        if (actionId == 3) {
            val context = p1 as Context
            val callback = p2 as ThemeCallback
            NavBarAcBridge.appContext = context.applicationContext
            NavBarAcBridge.startEngine(context)
            NavBarAcBridge.mainHandler.post(LauncherTask("turnOn", "\u5f00", callback, context, true))
            return
        }
        if (actionId == 4) {
            val context = p1 as Context
            val callback = p2 as ThemeCallback
            NavBarAcBridge.appContext = context.applicationContext
            NavBarAcBridge.startEngine(context)
            // Id 4 uses the two-argument ThemeActionRunnable constructor. Ids 5 and 6 use the
            // five-argument one, with a first argument of 1 or 0.
            NavBarAcBridge.mainHandler.post(ThemeActionRunnable(callback, context))
            return
        }
        if (actionId == 5) {
            val context = p1 as Context
            val callback = p2 as ThemeCallback
            NavBarAcBridge.appContext = context.applicationContext
            NavBarAcBridge.startEngine(context)
            NavBarAcBridge.mainHandler.post(ThemeActionRunnable(1, 2, context, "cycleInternal", callback))
            return
        }
        if (actionId == 6) {
            val context = p1 as Context
            val callback = p2 as ThemeCallback
            NavBarAcBridge.appContext = context.applicationContext
            NavBarAcBridge.startEngine(context)
            NavBarAcBridge.mainHandler.post(ThemeActionRunnable(0, 2, context, "cycleExternal", callback))
            return
        }
        if (actionId == 7) {
            // Unlike the other branches, ids 7 and 8 neither set NavBarAcBridge.appContext nor
            // call startEngine here. setCompressor gets the raw context, with true for 7 and false
            // for 8.
            NavBarAcBridge.setCompressor(p1 as Context, true, p2 as ThemeCallback)
            return
        }
        if (actionId == 8) {
            NavBarAcBridge.setCompressor(p1 as Context, false, p2 as ThemeCallback)
            return
        }
        if (actionId == 9) {
            val context = p1 as Context
            val callback = p2 as ThemeCallback
            NavBarAcBridge.appContext = context.applicationContext
            NavBarAcBridge.startEngine(context)
            NavBarAcBridge.mainHandler.post(ThemeModeRunnable(1, 1, context, "frontDefrostOn", callback))
            return
        }
        if (actionId == 10) {
            val context = p1 as Context
            val callback = p2 as ThemeCallback
            NavBarAcBridge.appContext = context.applicationContext
            NavBarAcBridge.startEngine(context)
            NavBarAcBridge.mainHandler.post(ThemeModeRunnable(0, 1, context, "frontDefrostOff", callback))
            return
        }
        // 空操作：只取出两个整型参数。
        (p1 as Number).toInt()
        (p2 as Number).toInt()
    }

    companion object {
        @JvmField
        val rearDefrostOnAction = ActionHandler(2, 0)

        @JvmField
        val rearDefrostOffAction = ActionHandler(2, 1)

        @JvmField
        val turnOffAction = ActionHandler(2, 2)

        @JvmField
        val turnOnAction = ActionHandler(2, 3)

        @JvmField
        val cycleToggleAction = ActionHandler(2, 4)

        @JvmField
        val cycleInternalAction = ActionHandler(2, 5)

        @JvmField
        val cycleExternalAction = ActionHandler(2, 6)

        @JvmField
        val enableAutomationAction = ActionHandler(2, 7)

        @JvmField
        val disableAutomationAction = ActionHandler(2, 8)

        @JvmField
        val frontDefrostOnAction = ActionHandler(2, 9)

        @JvmField
        val frontDefrostOffAction = ActionHandler(2, 10)

        /**
         * Id 11 matches no branch, so calling this instance needs two Number arguments; passing a
         * Context throws ClassCastException.
         */
        @JvmField
        val noopAction = ActionHandler(2, 11)
    }
}
