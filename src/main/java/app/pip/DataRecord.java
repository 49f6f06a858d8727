package app.pip;

/**
 * Plain mutable holder; strings start null, selected starts false.
 */
public final class DataRecord {
   public String note;
   public String url;
   public String path;
   public String title;
   public boolean selected;
   /** Id of the package's task ("" when it has none); [url] holds the same id. */
   public String taskId;

   public String getId() { return taskId; }

   /** The package the record was read for; kept in [title]. */
   public String getPackageName() { return title; }
}
