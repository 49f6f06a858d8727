/*
 * Groups three strings and reports whether name or value holds text.
 */
package app.pip;

public final class TextHolder {
   public String name;
   public String value;
   public String label;

   public final boolean hasText() {
      boolean result;
      // label is never consulted here.
      if (this.name.isEmpty() && this.value.isEmpty()) {
         result = false;
      } else {
         result = true;
      }

      return result;
   }
}
