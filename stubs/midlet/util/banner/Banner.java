package util.banner;

/**
 * SKELETON - to be completed.
 */
public class Banner {
    public String getDescription() { return ""; }
    public String getUrl() { return ""; }
}
