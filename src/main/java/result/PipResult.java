package result;

/**
 * Outcome of a shell step of the PiP / instrument-cast launch: the log text and whether it worked.
 * The core binder reads it as {@code success}/{@code message}, the instrument-cast handler as
 * {@code ok}/{@code detail}; both pairs hold the same values.
 */
public final class PipResult {
   public final Object message;
   public final boolean success;
   public final Object detail;
   public final boolean ok;

   public PipResult(String message, boolean success) {
      this.message = message;
      this.success = success;
      this.detail = message;
      this.ok = success;
   }
}
