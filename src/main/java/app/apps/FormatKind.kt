/*
 * Five outcomes, chosen by resolveLicenseStatus in a fixed check order.
 */
package app.apps

/** 本机授权状态，由 [LicenseManager.resolveLicenseStatus] 给出。 */
enum class FormatKind {
    NOT_ACTIVATED,
    UNLOCKED,
    LOCKED,
    EXPIRED,
    DISABLED,
}
