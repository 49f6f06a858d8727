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
}
