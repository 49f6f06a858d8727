/*
 * Adapts a one-argument callback: mode 0 passes the package name of an `ActivityInfo`, and any
 * other mode passes a `GearCue` and returns the delegate's result as a `Boolean`.
 */
package app.pip

import android.content.pm.ActivityInfo
import gear.voice.GearCue

/**
 * 单参数回调包装：模式 0 把 [ActivityInfo] 的包名交给回调；
 * 其余模式直接把参数交给回调并返回其布尔结果。
 */
class PackageNameCallback(
    private val delegate: (Any?) -> Any?,
    private val mode: Int
) : (Any?) -> Any? {
    override fun invoke(obj: Any?): Any? {
        return when (mode) {
            0 -> {
                val pkg = (obj as ActivityInfo).packageName
                delegate.invoke(pkg)
                // The delegate's return value is discarded in mode 0, and `Unit` is returned
                // instead.
                Unit
            }

            else -> delegate.invoke(obj as GearCue) as Boolean
        }
    }
}
