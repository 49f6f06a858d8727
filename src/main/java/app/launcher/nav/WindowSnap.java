package app.launcher.nav;

/**
 * Immutable value holding three window flags. Equality and hash cover all three fields, so any new
 * field must be added to equals, hashCode and toString together.
 */
public final class WindowSnap {

   public final boolean oemNav;
   public final boolean oemStatus;
   public final boolean appCoveringNav;

   public WindowSnap(boolean oemNav, boolean oemStatus, boolean appCoveringNav) {
     this.oemNav = oemNav;
     this.oemStatus = oemStatus;
     this.appCoveringNav = appCoveringNav;
   }

   @Override
   public boolean equals(Object other) {
      // 1. 引用相等检查：如果是同一个内存地址，直接返回 true
      if (this == other) return true;

      // 2. 类型检查：如果 'other' 不是 WindowSnap 类型，返回 false
      // (包括如果 'other' 是 null，也会返回 false，因为 null instanceof Type 总是 false)
      if (!(other instanceof WindowSnap)) return false;

      // 3. 安全的类型转换：现在我们确定 'other' 是 WindowSnap 类型了
      WindowSnap that = (WindowSnap) other;

      // 4. 逐个字段比较：比较两个对象的 oemNav 属性是否相同
      if (this.oemNav != that.oemNav) return false;

      // 5. 逐个字段比较：比较两个对象的 oemStatus 属性是否相同
      if (this.oemStatus != that.oemStatus) return false;

      // 6. 逐个字段比较：比较两个对象的 appCoveringNav 属性是否相同
      if (this.appCoveringNav != that.appCoveringNav) return false;

      // 7. 如果所有属性都相同，则认为两个对象相等
      return true;
   }

   /**
    * Field order matters. Boolean.hashCode gives 1231 for true and 1237 for false, so swapping two
    * differing fields changes the hash.
    */
   @Override
   public int hashCode() {
      int result = Boolean.hashCode(oemNav);
      result = 31 * result + Boolean.hashCode(oemStatus);
      result = 31 * result + Boolean.hashCode(appCoveringNav);
      return result;
   }

   @Override
   public String toString() {
      return "WindowSnap(oemNav=" + oemNav + ", oemStatus=" + oemStatus + ", appCoveringNav=" + appCoveringNav + ")";
   }
}
