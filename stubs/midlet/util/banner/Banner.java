package util.banner;

/**
 * Stand-in for the ad service's banner (the real service can't be had): a short text shown on the
 * list and dialog header line, and the link opened on "Read more".
 */
public class Banner {
    private final String description;
    private final String url;

    public Banner(String description, String url) {
        this.description = description;
        this.url = url;
    }

    public String getDescription() {
        return description;
    }

    public String getUrl() {
        return url;
    }
}
