package app.apps

// ---- 数据模型 ----

data class PayPackage(
    val code: String,
    val title: String?,
    val days: Int,
    val priceYuan: String?,
)
