// Stand-in for Minecraft's Util: a millisecond clock and the platform opener, which records the URIs asked for instead of launching a browser.
package net.minecraft.util;

import java.util.ArrayList;
import java.util.List;

public class Util {
    public static long getMillis() { return System.nanoTime() / 1_000_000L; }
    public static OS getPlatform() { return OS.CURRENT; }

    public enum OS {
        CURRENT;
        /** URIs that were asked to be opened, in order (no browser is started). */
        public static final List<String> OPENED = new ArrayList<>();
        public void openUri(String uri) {
            OPENED.add(uri);
            org.slf4j.LoggerFactory.getLogger(Util.class).info("Opening URI {} (recorded; no browser is started)", uri);
        }
    }
}
