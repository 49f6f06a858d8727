package com.fenvevia.qiangu.launcher.gearbox

/** 档位总线的核心连接回调，经 [GearboxTaskRunner] 投到总线线程执行。 */
object GearboxCoreListener {

    /** 通道断了：清空展示档位与基线。 */
    fun invalidateDisplayOnDisconnect() = GearboxStateBus.invalidateOnDisconnect()

    /** 重连后补读档位与驻车。 */
    fun queryStatesOnReconnect() = GearboxStateBus.queryNow()

    /** 驻车推送（1 拉起 / 0 放下）转给总线。 */
    fun forwardPark(state: Int) = GearboxStateBus.forwardPark(state)
}
