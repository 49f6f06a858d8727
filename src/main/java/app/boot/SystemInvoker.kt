package app.boot

import android.content.Context
import app.callback.ResultCallback

/**
 * 把收到的整数值连同 [minute] 转交给 NavBarAcBridge 的除霜设置。
 */
class SystemInvoker(
    val id: Int,
    val minute: Int,
    val mode: Int,
    val context: Context,
    val tag: String,
    val owner: ThemeCallback
) : ResultCallback {

    /**
     * Both branches are identical. The value must be a Number, or this throws. The result is
     * always Unit.
     */
    override fun invoke(any: Any?): Any {
        return when (this.mode) {
            0 -> {
                NavBarAcBridge.setDefrostWhenReady(this.id, this.minute, (any as Number).toInt(), this.context, this.tag, this.owner)
                Unit
            }
            else -> {
                NavBarAcBridge.setDefrostWhenReady(this.id, this.minute, (any as Number).toInt(), this.context, this.tag, this.owner)
                Unit
            }
        }
    }
}
