package app.apps

// ---- 数据模型 ----

data class PayPackage(
    val code: String,
    val title: String?,
    val days: Int,
    val priceYuan: String?,
    /** Days left before this package's offer ends; 0 or less: expired. */
    val remainingDays: Int,
)
