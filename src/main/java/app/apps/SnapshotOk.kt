package app.apps

/** 启动刷新成功的结果，携带会员状态快照（可为空）。 */
data class SnapshotOk(val snapshot: MembershipSnapshot?) : ActivationState()
