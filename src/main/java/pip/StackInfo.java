package pip;

import java.util.List;

/** One activity stack from `am stack list`: its id, the display it sits on and its task ids. */
public final class StackInfo {
   public final String stackId;
   public final String displayId;
   public final List<String> taskIds;

   public StackInfo(String stackId, String displayId, List<String> taskIds) {
      this.stackId = stackId;
      this.displayId = displayId;
      this.taskIds = taskIds;
   }
}
