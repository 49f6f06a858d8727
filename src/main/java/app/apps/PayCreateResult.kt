/*
 * Immutable result of creating a payment order: trade number, QR code content, prices, days, pay
 * type and expiry minutes.
 */
package app.apps

data class PayCreateResult(
    val outTradeNo: String,
    val qrCode: String,
    val amountYuan: String?,
    val packageTitle: String?,
    val days: Int,
    val payType: Int,
    val listPriceYuan: String,
    val payHint: String,
    val expireMinutes: Int,
)
