/*
 * Failure variant of LaunchResult that carries a reason and prints it as Failed(detail=...).
 */
package app.pip

/** 后台拉起失败; [detail] 为失败原因. */
data class LaunchFailure(val detail: String) : LaunchResult() {
    override fun toString(): String = "Failed(detail=$detail)"
}
