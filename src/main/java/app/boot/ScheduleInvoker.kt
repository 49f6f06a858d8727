package app.boot

import android.content.Context
import app.callback.ResultCallback

/**
 * 按 [mode] 把收到的整数值转交给 NavBarAcBridge 的压缩机、循环或通风设置。
 */
class ScheduleInvoker(
    val id: Int,
    val mode: Int,
    val context: Context,
    val tag: String,
    val owner: ThemeCallback
) : ResultCallback {

    /**
     * The value must be a Number; null or any other type throws here. Modes 0 and 1 both set the
     * compressor, 2 and 3 the cycle, and 4 or any other value the ventilation. The result is
     * always Unit.
     */
    override fun invoke(any: Any?): Any {
        return when (this.mode) {
            0 -> {
                NavBarAcBridge.setCompressorWhenReady(this.id, (any as Number).toInt(), this.context, this.tag, this.owner)
                Unit
            }
            1 -> {
                NavBarAcBridge.setCompressorWhenReady(this.id, (any as Number).toInt(), this.context, this.tag, this.owner)
                Unit
            }
            2 -> {
                NavBarAcBridge.setCycleWhenReady(this.id, (any as Number).toInt(), this.context, this.tag, this.owner)
                Unit
            }
            3 -> {
                NavBarAcBridge.setCycleWhenReady(this.id, (any as Number).toInt(), this.context, this.tag, this.owner)
                Unit
            }
            4 -> {
                NavBarAcBridge.setVentilationWhenReady(this.id, (any as Number).toInt(), this.context, this.tag, this.owner)
                Unit
            }
            else -> {
                NavBarAcBridge.setVentilationWhenReady(this.id, (any as Number).toInt(), this.context, this.tag, this.owner)
                Unit
            }
        }
    }
}
