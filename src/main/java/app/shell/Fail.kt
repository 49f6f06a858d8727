package app.shell

/**
 * 命令失败。[detail] 为失败说明。
 */
data class Fail(val detail: String) : Outcome()
