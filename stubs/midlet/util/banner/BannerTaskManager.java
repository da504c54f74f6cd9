package util.banner;

/**
 * SKELETON - to be completed.
 */
public class BannerTaskManager {
    private static BannerTaskManager instance;
    public static BannerTaskManager getInstance() { if (instance == null) instance = new BannerTaskManager(); return instance; }
    public void start() {}
}
