/*
 * Passes a link to the running MIDlet's platformRequest; gotoWapSupport passes the support link
 * that ResourceManager holds.
 */
package util;

import core.IMLoader;

/**
 * Opens links through MIDlet.platformRequest, a MIDP 2 call.
 */
public class MIDP2Helper {
    public MIDP2Helper() {
    }

    public void gotoURL(String url) throws Exception {
        IMLoader.getInstance().platformRequest(url);
    }

    public void gotoWapSupport() throws Exception {
        gotoURL(ResourceManager.supportWapUrl);
    }
}
