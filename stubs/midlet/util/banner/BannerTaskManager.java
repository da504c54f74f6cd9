package util.banner;

/**
 * Stand-in for the ad service's background fetching: there is nothing to fetch, so start only
 * marks it started.
 */
public class BannerTaskManager {
    private static BannerTaskManager instance;
    private boolean started;

    public static BannerTaskManager getInstance() {
        if (instance == null) {
            instance = new BannerTaskManager();
        }
        return instance;
    }

    public void start() {
        started = true;
    }
}
