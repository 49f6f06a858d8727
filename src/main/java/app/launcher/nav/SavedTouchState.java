package app.launcher.nav;

/**
 * Immutable snapshot of three view flags. Equality covers all three, so two snapshots with the
 * same flags are interchangeable as map keys.
 */
public final class SavedTouchState {

    public final boolean clickable;
    public final boolean longClickable;
    public final boolean focusable;

    public SavedTouchState(boolean clickable, boolean longClickable, boolean focusable) {
        this.clickable = clickable;
        this.longClickable = longClickable;
        this.focusable = focusable;
    }

    @Override
    public boolean equals(Object other) {
        // 1. 引用相等检查：如果是同一个内存地址，直接返回 true
        if (this == other) return true;

        // 2. 类型检查：如果 'other' 不是 SavedTouchState 类型，返回 false
        // (包括如果 'other' 是 null，也会返回 false，因为 null instanceof Type 总是 false)
        if (!(other instanceof SavedTouchState)) return false;

        // 3. 安全的类型转换：现在我们确定 'other' 是 SavedTouchState 类型了
        SavedTouchState that = (SavedTouchState) other;

        // 4. 逐个字段比较：比较两个对象的 clickable 属性是否相同
        if (this.clickable != that.clickable) return false;

        // 5. 逐个字段比较：比较两个对象的 longClickable 属性是否相同
        if (this.longClickable != that.longClickable) return false;

        // 6. 逐个字段比较：比较两个对象的 focusable 属性是否相同
        if (this.focusable != that.focusable) return false;

        // 7. 如果所有属性都相同，则认为两个对象相等
        return true;
    }

    @Override
    public int hashCode() {
        // 通过乘以素数 31 并加上下一个字段的哈希码来组合多个字段
        int hash = Boolean.hashCode(clickable);
        // Example: all three false gives 1237, then 1237*31+1237 = 39584, then 39584*31+1237 =
        // 1228341. Reordering the fields changes the result.
        hash = 31 * hash + Boolean.hashCode(longClickable);
        hash = 31 * hash + Boolean.hashCode(focusable);
        return hash;
    }

    @Override
    public String toString() {
        // The output lists the fields in declaration order.
        return "SavedTouchState(clickable=" + clickable + ", longClickable=" + longClickable + ", focusable=" + focusable + ")";
    }
}
