package by.TeldeNex.pud.client;

import by.TeldeNex.pud.network.ProjectileLockPayload;

import java.util.ArrayList;
import java.util.List;

/**
 * Client-local cache for {@link ProjectileLockPayload}.
 */
public final class ProjectileLockClientCache {

    /**
     * This class only holds static state and is never instantiated.
     */
    private ProjectileLockClientCache() {}

    /** One rendered entry in the payload. */
    public static final class Entry {
        /** Entity id. */
        public final int entityId;
        /** Approach progress. */
        public final float progress;
        /** True when the entry is flagged red. */
        public final boolean red;
        /** True == entity was visible on screen at the time of update. */
        public final boolean onScreen;
        /** Entity world position X. */
        public final double x;
        /** Entity world position Y. */
        public final double y;
        /** Entity world position Z. */
        public final double z;

        Entry(int entityId, float progress, boolean red, boolean onScreen,
              double x, double y, double z) {
            this.entityId = entityId;
            this.progress = progress;
            this.red      = red;
            this.onScreen = onScreen;
            this.x = x;
            this.y = y;
            this.z = z;
        }
    }

    /**
     * Each field is volatile so that a payload handled on another thread is seen by the render
     * thread; the fields are still written one at a time, not as a single unit.
     */
    private static volatile boolean active = false;
    /** True after the projectile has been fired. */
    private static volatile boolean fired = false;
    /**
     * The entry list is replaced whole rather than changed in place, so a reader holding an older
     * list never sees it altered.
     */
    private static volatile List<Entry> entries = List.of();
    /** Updated on every payload receipt; used to detect stale data. */
    private static volatile long lastUpdateMs = 0L;

    /**
     * Replaces the cached state with the contents of a received payload.
     */
    public static void update(ProjectileLockPayload payload) {
        active = payload.active;
        fired  = payload.fired;
        // The list is sized to the payload up front; an empty payload gives an empty list, never
        // null.
        List<Entry> list = new ArrayList<>(payload.entries.size());
        for (ProjectileLockPayload.Entry e : payload.entries) {
            list.add(new Entry(
                    e.entityId(),
                    e.progress(),
                    e.red(),
                    e.onScreen(),
                    e.x(),
                    e.y(),
                    e.z()
            ));
        }
        entries = list;
        // The timestamp is taken after the entries are written, so staleness is measured from the
        // latest complete update.
        lastUpdateMs = System.currentTimeMillis();
    }

    /** Drop all entries. */
    public static void clear() {
        // The timestamp is left as it was, but isStale still returns false because active is now
        // false.
        active = false;
        fired = false;
        entries = List.of();
    }

    /** True while a lock session is active. */
    public static boolean isActive() { return active; }

    /**
     * Mirror of {@link #isActive()} for callers that want to check session
     * presence rather than "is the per-entry list non-empty".
     */
    public static boolean isSessionActive() { return active; }

    /** True once a projectile has been fired. */
    public static boolean isFired() { return fired; }

    /** The current entries. */
    public static List<Entry> getEntries() { return entries; }

    /** System-ms timestamp of the last update call. */
    public static long getLastUpdateMs() { return lastUpdateMs; }

    /** True if the last update is older than {@code timeoutMs} — HUD should fade out. */
    public static boolean isStale(long timeoutMs) {
        // Staleness is only reported while a session is active, so an inactive cache never counts
        // as stale.
        return active && (System.currentTimeMillis() - lastUpdateMs) > timeoutMs;
    }

    /** Number of entries currently flagged "red". */
    public static int countRed() {
        int n = 0;
        // This walks the current list snapshot, so the count matches one update.
        for (Entry e : entries) if (e.red) n++;
        return n;
    }
}
