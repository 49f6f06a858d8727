package app.boot

import android.content.Context
import app.callback.ResultCallback

/**
 * 把收到的整数值连同两个标识、[flag] 转交给 NavBarAcBridge 的电源设置。
 */
class ConfigInvoker(
    val tagA: String,
    val tagB: String,
    val owner: ThemeCallback,
    val context: Context,
    val flag: Boolean,
    val mode: Int
) : ResultCallback {

    /**
     * Both branches are identical. The value must be a Number, or this throws. The result is
     * always Unit.
     */
    override fun invoke(any: Any?): Any {
        return when (this.mode) {
            0 -> {
                NavBarAcBridge.setPowerWhenReady(this.tagA, this.tagB, this.owner, this.context, this.flag, (any as Number).toInt())
                Unit
            }
            else -> {
                NavBarAcBridge.setPowerWhenReady(this.tagA, this.tagB, this.owner, this.context, this.flag, (any as Number).toInt())
                Unit
            }
        }
    }
}
