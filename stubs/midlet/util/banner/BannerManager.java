package util.banner;

/**
 * SKELETON - to be completed.
 */
public class BannerManager {
    private static BannerManager instance;
    public static BannerManager getInstance() { if (instance == null) instance = new BannerManager(); return instance; }
    public Banner getNextBanner() { return null; }
}
