/*
 * Caches the last unlock check; clear() sets both fields back to null together.
 */
package app.license

/** 最近一次解锁判断的缓存：[primary] 为结果，[secondary] 为判断时的开机时长。 */
object LicenseCache {
    @Volatile @JvmField var primary: Boolean? = null
    @Volatile @JvmField var secondary: Long? = null

    fun clear() {
        primary = null
        secondary = null
    }
}
