package util.banner;

/**
 * Stand-in for the ad service's banner source: always hands out one fixed local banner. No ad
 * traffic, no network.
 */
public class BannerManager {
    private static BannerManager instance;
    private final Banner banner = new Banner("IM - read more about the messenger", "http://127.0.0.1/");

    public static BannerManager getInstance() {
        if (instance == null) {
            instance = new BannerManager();
        }
        return instance;
    }

    public Banner getNextBanner() {
        return banner;
    }
}
