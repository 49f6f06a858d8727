/*
 * Immutable record of one membership status read, plus which purchase and activation options are
 * enabled.
 */
package app.apps

data class MembershipSnapshot(
    val active: Boolean,
    val status: String?,
    val expiresAt: String?,
    val message: String,
    val memberNo: String?,
    val membershipEnabled: Boolean,
    val activationCodeEnabled: Boolean,
    val scanPayEnabled: Boolean,
)
