package app.apps

/** 激活状态查询（[HeartbeatManager.getActivationState]）的结果。 */
sealed class ActivationState {
    /** 未保存激活令牌，没有发出心跳。 */
    object NotActivated : ActivationState()

    /** 心跳无应答或应答无法解析。 */
    object Unknown : ActivationState()
}
