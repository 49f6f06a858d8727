/*
 * Immutable value holding three touch flags. Equality, hashing and the text form are all derived
 * from the clickable, longClickable and focusable fields.
 */
package app.pip;

import app.log.LogHelper;
import app.util.LauncherUtils;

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
   public final boolean equals(Object other) {
      if (this == other) {
         return true;
      } else if (!(other instanceof SavedTouchState)) {
         return false;
      } else {
         SavedTouchState that = (SavedTouchState)other;
         // The flags are compared in declaration order and the method returns false at the first
         // one that differs. Two instances are equal only when all three match.
         boolean mine = this.clickable;
         boolean theirs = that.clickable;
         if (mine != theirs) {
            return false;
         } else {
            mine = this.longClickable;
            theirs = that.longClickable;
            if (mine != theirs) {
               return false;
            } else {
               mine = this.focusable;
               theirs = that.focusable;
               if (mine != theirs) {
                  return false;
               } else {
                  return true;
               }
            }
         }
      }
   }

   @Override
   public final int hashCode() {
      // Boolean.hashCode gives 1231 for true and 1237 for false. The clickable hash times 31 is
      // mixed with longClickable through LauncherUtils, then focusable's hash is added. Equal
      // instances feed in identical inputs, so they hash alike.
      return Boolean.hashCode(this.focusable) + LauncherUtils.combineHashBool(Boolean.hashCode(this.clickable) * 31, 31, this.longClickable);
   }

   @Override
   public final String toString() {
      StringBuilder builder = new StringBuilder("SavedTouchState(clickable=");
      builder.append(this.clickable);
      builder.append(", longClickable=");
      builder.append(this.longClickable);
      builder.append(", focusable=");
      // LogHelper finishes the text with the focusable flag and the closing parenthesis.
      return LogHelper.appendBoolean(builder, this.focusable, ")");
   }
}
