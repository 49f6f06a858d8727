/*
 * Filter tabs: all rules, only enabled ones, or only disabled ones.
 */
package app.solvivia

/** 规则列表的筛选页。 */
enum class RuleFilter {
    ALL,
    ENABLED,
    DISABLED,
}
